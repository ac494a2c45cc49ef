/*
 * Tests the two-step sign-in where a password grant answered with mfa_required leads to a
 * challenge request and then a second-factor token grant. Each test queues server replies in a
 * TestApiExecutor in the order the flow sends requests: the mfa_required error first, then the
 * challenge reply, then any polls or tokens. The challenge helper drives the first two steps and
 * returns whatever the flow built from the challenge reply. Assertions then read the recorded form
 * parameters by request index to check what the flow sent.
 */
package com.okta.directauth

import com.okta.authfoundation.ChallengeGrantType
import com.okta.directauth.model.DirectAuthContinuation
import com.okta.directauth.model.DirectAuthenticationError
import com.okta.directauth.model.DirectAuthenticationState
import com.okta.directauth.model.PrimaryFactor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.test.runTest

class MfaFlowTest {
    /**
     * The extra text is spliced after the error field, so the body becomes
     * {"error":"mfa_required","mfa_token":"mfa"}; the tests expect the value "mfa" to come back in
     * the challenge and grant forms.
     */
    private val mfaRequired = oauth2Error("mfa_required", ""","mfa_token":"mfa"""")

    /**
     * The body is inserted raw as JSON after "challenge_type":, so callers pass an already quoted
     * type followed by any further fields, each introduced by a comma.
     */
    private fun challengeReply(body: String) = reply(200, """{"challenge_type":$body}""")

    private suspend fun challenge(executor: TestApiExecutor): DirectAuthenticationState {
        val flow = flowWith(executor)
        // start must give MfaRequired, which uses the first queued reply; challenge() then uses
        // the second.
        val state = assertIs<DirectAuthenticationState.MfaRequired>(flow.start("alice", PrimaryFactor.Password("secret"))).challenge()
        // Whatever challenge() returns, continuation or error, must also be the flow's published
        // state.
        assertEquals(state, flow.authenticationState.value)
        return state
    }

    @Test
    fun `password then push second factor gives the token`() = runTest {
        val push = challengeReply(""""${ChallengeGrantType.OobMfa.value}","oob_code":"oob","channel":"push","binding_method":"none","expires_in":60,"interval":1""")
        // Requests in order: 0 password grant, 1 challenge, 2 first OOB poll (pending), 3 second
        // poll (tokens), so form(3) is the grant that succeeded.
        val executor = TestApiExecutor(mfaRequired, push, oauth2Error("authorization_pending"), tokens)

        val pending = assertIs<DirectAuthContinuation.OobPending>(challenge(executor))

        assertIs<DirectAuthenticationState.Authenticated>(pending.proceed())
        assertEquals("$ISSUER/oauth2/v1/challenge", executor.requests[1].url)
        // The challenge request must carry the mfa token and all three challenge grant types,
        // space-joined in the order OobMfa, OtpMfa, WebAuthnMfa; the key filter ignores other
        // fields such as client_id.
        assertEquals(
            mapOf("mfa_token" to "mfa", "challenge_types_supported" to listOf(ChallengeGrantType.OobMfa, ChallengeGrantType.OtpMfa, ChallengeGrantType.WebAuthnMfa).joinToString(" ") { it.value }),
            executor.form(1).filterKeys { it.startsWith("mfa") || it.startsWith("challenge") },
        )
        // binding_code is in the filter but not in the expected map, so a push with binding_method
        // none must send no binding code.
        assertEquals(
            mapOf("grant_type" to ChallengeGrantType.OobMfa.value, "mfa_token" to "mfa", "oob_code" to "oob"),
            executor.form(3).filterKeys { it in setOf("grant_type", "mfa_token", "oob_code", "binding_code") },
        )
    }

    @Test
    fun `an OTP challenge prompts and sends otp`() = runTest {
        val executor = TestApiExecutor(mfaRequired, challengeReply(""""${ChallengeGrantType.OtpMfa.value}""""), tokens)

        val prompt = assertIs<DirectAuthContinuation.Prompt>(challenge(executor))

        assertIs<DirectAuthenticationState.Authenticated>(prompt.proceed("123456"))
        // With three replies, form(2) is the OTP grant; oob_code in the filter checks that none is
        // sent.
        assertEquals(
            mapOf("grant_type" to ChallengeGrantType.OtpMfa.value, "mfa_token" to "mfa", "otp" to "123456"),
            executor.form(2).filterKeys { it in setOf("grant_type", "mfa_token", "otp", "oob_code") },
        )
    }

    @Test
    fun `bad challenge replies are errors`() = runTest {
        val missingOobCode = challengeReply(""""${ChallengeGrantType.OobMfa.value}","channel":"sms","binding_method":"prompt","expires_in":60""")
        val unsupported = challengeReply(""""urn:example:carrier-pigeon"""")

        // This reply has no oob_code, so the flow gives an InternalError instead of an OOB
        // continuation.
        assertIs<DirectAuthenticationError.InternalError>(challenge(TestApiExecutor(mfaRequired, missingOobCode)))
        assertEquals(
            "Unsupported challenge type: urn:example:carrier-pigeon",
            assertIs<DirectAuthenticationError.InternalError>(challenge(TestApiExecutor(mfaRequired, unsupported))).errorDescription,
        )
        // An OAuth2 error reply to the challenge request comes back as Oauth2Error carrying the
        // server's error code.
        assertEquals(
            "invalid_grant",
            assertIs<DirectAuthenticationError.HttpError.Oauth2Error>(challenge(TestApiExecutor(mfaRequired, oauth2Error("invalid_grant")))).errorCode,
        )
    }
}
