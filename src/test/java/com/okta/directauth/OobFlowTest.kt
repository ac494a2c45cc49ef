/*
 * Tests sign-in that starts with an out-of-band factor, where the binding_method in the
 * oob-authenticate reply selects the continuation. none leads to polling, transfer shows a number
 * and then polls, and prompt asks the user for a code. oobReply builds that reply with a 120 s
 * lifetime and a 3 s poll interval. virtualClock points the flow's clock at the coroutine test
 * scheduler, so poll waits and expiry run in virtual time and the tests can assert exact elapsed
 * milliseconds.
 */
package com.okta.directauth

import com.okta.authfoundation.client.OidcClock
import com.okta.directauth.model.DirectAuthContinuation
import com.okta.directauth.model.DirectAuthenticationError
import com.okta.directauth.model.DirectAuthenticationState
import com.okta.directauth.model.OobChannel
import com.okta.directauth.model.PrimaryFactor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalCoroutinesApi::class)
class OobFlowTest {
    /**
     * extra is appended raw inside the object, so it must begin with a comma, as in
     * ,"binding_code":"42".
     */
    private fun oobReply(bindingMethod: String, channel: String = "push", extra: String = "") =
        reply(200, """{"oob_code":"oob","expires_in":120,"interval":3,"channel":"$channel","binding_method":"$bindingMethod"$extra}""")

    /**
     * currentTime is in virtual milliseconds; integer division by 1000 gives whole seconds, so
     * 3000 ms reads as 3.
     */
    private fun TestScope.virtualClock(): DirectAuthenticationFlowBuilder.() -> Unit = {
        clock = OidcClock { testScheduler.currentTime / 1000 }
    }

    @Test
    fun `push polls until approved`() = runTest {
        // Replies answer request 0 (oob-authenticate), then one pending poll, then the poll that
        // returns tokens.
        val executor = TestApiExecutor(oobReply("none"), oauth2Error("authorization_pending"), tokens)
        val flow = flowWith(executor, virtualClock())
        val pending = assertIs<DirectAuthContinuation.OobPending>(flow.start("alice", PrimaryFactor.Oob(OobChannel.PUSH)))

        val state = pending.proceed()

        assertIs<DirectAuthenticationState.Authenticated>(state)
        assertEquals(state, flow.authenticationState.value)
        // 3000 ms is one 3 s interval across the two polls.
        assertEquals(3000, testScheduler.currentTime)
        assertEquals(mapOf("login_hint" to "alice", "channel_hint" to "push"), executor.form(0).filterKeys { it.endsWith("hint") })
        assertEquals("$ISSUER/oauth2/v1/oob-authenticate", executor.requests[0].url)
        // form(2) is the poll that succeeded; it must send the oob grant type with the code from
        // the first reply.
        assertEquals(listOf("urn:okta:params:oauth:grant-type:oob", "oob"), listOf(executor.form(2)["grant_type"], executor.form(2)["oob_code"]))
    }

    @Test
    fun `push with a number challenge shows the binding code and polls`() = runTest {
        val flow = flowWith(TestApiExecutor(oobReply("transfer", extra = ""","binding_code":"42""""), tokens))
        val transfer = assertIs<DirectAuthContinuation.Transfer>(flow.start("alice", PrimaryFactor.Oob(OobChannel.PUSH)))

        // The number from the transfer reply is passed through unchanged as the user code.
        assertEquals("42", transfer.bindingContext.userCode)
        assertIs<DirectAuthenticationState.Authenticated>(transfer.proceed())
    }

    @Test
    fun `polling stops when the code expires`() = runTest {
        // Fifty pending replies are more than the flow can use before expiry; the rest stay
        // queued.
        val executor = TestApiExecutor(oobReply("none"), *Array(50) { oauth2Error("authorization_pending") })
        val pending = flowWith(executor, virtualClock()).start("alice", PrimaryFactor.Oob(OobChannel.PUSH))

        assertIs<DirectAuthenticationState.AuthorizationPending>(assertIs<DirectAuthContinuation.OobPending>(pending).proceed())
        // Polling stops at the 120 s lifetime even though the server is still pending, so the
        // state is AuthorizationPending rather than an error.
        assertEquals(120_000, testScheduler.currentTime)
        // One oob-authenticate request plus 41 polls: one at 0 s and one every 3 s up to 120 s
        // (120 / 3 = 40 waits, plus the first poll).
        assertEquals(1 + 41, executor.requests.size)
    }

    @Test
    fun `sms sends the code once`() = runTest {
        // The trailing invalid_grant answers a second proceed, so a Prompt can be proceeded again
        // and each call sends a fresh grant.
        val executor = TestApiExecutor(oobReply("prompt", channel = "sms"), tokens, oauth2Error("invalid_grant"))
        val prompt = assertIs<DirectAuthContinuation.Prompt>(flowWith(executor).start("alice", PrimaryFactor.Oob(OobChannel.SMS)))

        assertIs<DirectAuthenticationState.Authenticated>(prompt.proceed("1234"))
        // In the SMS grant, binding_code carries the user's input and oob_code carries the code
        // from the reply.
        assertEquals(mapOf("oob_code" to "oob", "binding_code" to "1234"), executor.form(1).filterKeys { it.endsWith("code") })
        assertEquals("invalid_grant", assertIs<DirectAuthenticationError.HttpError.Oauth2Error>(prompt.proceed("0000")).errorCode)
    }

    @Test
    fun `a transfer reply without binding code is an error`() = runTest {
        val state = flowWith(TestApiExecutor(oobReply("transfer"))).start("alice", PrimaryFactor.Oob(OobChannel.PUSH))

        // A transfer reply without binding_code is rejected at start, and the error names the
        // binding method.
        assertEquals("binding_method: transfer without binding_code", assertIs<DirectAuthenticationError.InternalError>(state).errorDescription)
    }
}
