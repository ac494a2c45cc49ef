/*
 * Stand-in for the clock and token types of the maker's auth foundation library, which this
 * project may not use.
 */
package com.okta.authfoundation.client

public fun interface OidcClock {
    public fun currentTimeEpochSecond(): Long
}

/**
 * Marks a token that a sign-in produced; the direct authentication code declares its own fields.
 */
public interface TokenInfo
