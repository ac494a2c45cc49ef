package com.okta.directauth.api

import com.okta.directauth.model.WebAuthnAssertionResponse

/**
 * Runs a passkey assertion on the platform for a WebAuthn continuation.
 */
public interface WebAuthnCeremonyHandler {
    /**
     * [challengeData] is the WebAuthn request options (publicKey) as JSON.
     */
    public suspend fun performAssertion(challengeData: String): Result<WebAuthnAssertionResponse>
}
