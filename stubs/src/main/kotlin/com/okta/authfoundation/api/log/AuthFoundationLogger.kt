/*
 * Stand-in for the logger of the maker's auth foundation library, which this project may not use.
 * The direct authentication code only holds a logger and calls none of its members.
 */
package com.okta.authfoundation.api.log

public interface AuthFoundationLogger

public fun getDefaultAuthFoundationLogger(): AuthFoundationLogger = object : AuthFoundationLogger {}
