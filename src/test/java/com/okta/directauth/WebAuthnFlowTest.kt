/*
 * Tests passkey sign-in as the first factor. The publicKey object from the primary-authenticate
 * reply is handed as JSON text to a WebAuthnCeremonyHandler, and the handler's assertion is then
 * sent in a WebAuthn token grant. RecordingHandler captures the challenge data it receives and
 * returns a fixed result, so each test can check both what the flow gave the handler and what it
 * sent next.
 */
package com.okta.directauth

import com.okta.directauth.api.WebAuthnCeremonyHandler
import com.okta.directauth.model.DirectAuthContinuation
import com.okta.directauth.model.DirectAuthenticationError
import com.okta.directauth.model.DirectAuthenticationState
import com.okta.directauth.model.PrimaryFactor
import com.okta.directauth.model.WebAuthnAssertionResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.test.runTest

class WebAuthnFlowTest {
    private val challenge = reply(200, """{"publicKey":{"challenge":"abc","rpId":"example.test","allowCredentials":[{"id":"cred","type":"public-key","transports":["internal"]}]}}""")

    /**
     * Returns the given result on every call and keeps the last challenge data it was given.
     */
    private class RecordingHandler(val result: Result<WebAuthnAssertionResponse>) : WebAuthnCeremonyHandler {
        var challengeData: String? = null

        override suspend fun performAssertion(challengeData: String): Result<WebAuthnAssertionResponse> {
            this.challengeData = challengeData
            return result
        }
    }

    @Test
    fun `passkey sign-in sends the assertion`() = runTest {
        val executor = TestApiExecutor(challenge, tokens)
        val flow = flowWith(executor)
        val webAuthn = assertIs<DirectAuthContinuation.WebAuthn>(flow.start("alice", PrimaryFactor.WebAuthn))
        val handler = RecordingHandler(Result.success(WebAuthnAssertionResponse("client-data", "auth-data", "sig", null)))

        val state = webAuthn.proceed(handler)

        assertIs<DirectAuthenticationState.Authenticated>(state)
        assertEquals(state, flow.authenticationState.value)
        // The handler gets only the inner publicKey object, not the whole reply, with its fields
        // in the same order.
        assertEquals(
            """{"challenge":"abc","rpId":"example.test","allowCredentials":[{"id":"cred","type":"public-key","transports":["internal"]}]}""",
            handler.challengeData,
        )
        // Request 0 names the WebAuthn grant type in challenge_hint.
        assertEquals("urn:okta:params:oauth:grant-type:webauthn", executor.form(0)["challenge_hint"])
        // user_handle is in the filter but not expected, because the fourth constructor argument
        // of the assertion is null and the flow must then omit the field.
        assertEquals(
            mapOf("grant_type" to "urn:okta:params:oauth:grant-type:webauthn", "client_data_json" to "client-data", "authenticator_data" to "auth-data", "signature_data" to "sig"),
            executor.form(1).filterKeys { it in setOf("grant_type", "client_data_json", "authenticator_data", "signature_data", "user_handle") },
        )
    }

    @Test
    fun `a failed assertion is an internal error`() = runTest {
        val executor = TestApiExecutor(challenge)
        val webAuthn = assertIs<DirectAuthContinuation.WebAuthn>(flowWith(executor).start("alice", PrimaryFactor.WebAuthn))

        val state = webAuthn.proceed(RecordingHandler(Result.failure(IllegalStateException("no passkey"))))

        // The handler's failure message becomes the error description.
        assertEquals("no passkey", assertIs<DirectAuthenticationError.InternalError>(state).errorDescription)
        // Only the primary-authenticate request is sent; no token grant follows a failed ceremony.
        assertEquals(1, executor.requests.size)
    }
}
