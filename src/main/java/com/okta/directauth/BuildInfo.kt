/*
 * Defines the internal SDK identifier string, including its version number.
 */
package com.okta.directauth

internal const val SDK_VERSION = "okta-direct-auth-kotlin/1.0.0"
