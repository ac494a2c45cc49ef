package com.okta.directauth.model

/**
 * A passkey assertion, each field as the platform returned it.
 */
public data class WebAuthnAssertionResponse(
    val clientDataJSON: String,
    val authenticatorData: String,
    val signature: String,
    val userHandle: String?,
)
