/*
 * Tests the public flow end to end against a scripted executor. The tests give the executor a list
 * of replies that successive calls use in order, then check the returned state or the request that
 * was recorded. The tests cover builder validation, the URL and form built from builder settings,
 * the mapping of OAuth2 and API error bodies to states, and the state that the flow publishes
 * after each call.
 */
package com.okta.directauth

import com.okta.directauth.http.handlers.TokenStepHandler.DirectAuthToken
import com.okta.directauth.model.DirectAuthenticationError
import com.okta.directauth.model.DirectAuthenticationError.HttpError
import com.okta.directauth.model.DirectAuthenticationState
import com.okta.directauth.model.PrimaryFactor
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class DirectAuthenticationFlowTest {
    @Test
    fun `create gives a flow and fails on bad input`() {
        assertTrue(DirectAuthenticationFlowBuilder.create(ISSUER, "client", listOf("openid")).isSuccess)
        // The five failures are an http issuer, an unparseable issuer, a blank client id, an empty
        // scope and a configuration block that throws; each is checked by its exception message.
        val failures = listOf(
            DirectAuthenticationFlowBuilder.create("http://example.test", "client", listOf("openid")),
            DirectAuthenticationFlowBuilder.create("not a url", "client", listOf("openid")),
            DirectAuthenticationFlowBuilder.create(ISSUER, " ", listOf("openid")),
            DirectAuthenticationFlowBuilder.create(ISSUER, "client", listOf()),
            DirectAuthenticationFlowBuilder.create(ISSUER, "client", listOf("openid")) { error("boom") },
        )
        assertEquals(
            listOf("issuerUrl must be a valid https URL.", "issuerUrl must be a valid https URL.",
                "clientId must be set and not empty.", "scope must be set and not empty.", "boom"),
            failures.map { it.exceptionOrNull()?.message },
        )
    }

    @Test
    fun `password sign-in gives the token`() = runTest {
        val executor = TestApiExecutor(tokens)
        val state = flowWith(executor).start("alice", PrimaryFactor.Password("secret"))

        // The token must be the SDK's DirectAuthToken, which also carries the client id.
        val token = assertIs<DirectAuthToken>(assertIs<DirectAuthenticationState.Authenticated>(state).token)
        assertEquals(listOf("access", "refresh", "client"), listOf(token.accessToken, token.refreshToken, token.clientId))
        val request = executor.requests.single()
        assertEquals("$ISSUER/oauth2/v1/token", request.url)
        // The form has no client_secret or acr_values, which shows the defaults are blank and
        // empty, so the base request leaves them out.
        assertEquals(
            mapOf("client_id" to "client", "scope" to "openid profile", "intent" to "signin",
                "grant_type" to "password", "username" to "alice", "password" to "secret"),
            request.formParameters,
        )
        assertEquals(mapOf("Accept" to "application/json", "User-Agent" to SDK_VERSION), request.headers)
    }

    @Test
    fun `a request carries the builder's settings`() = runTest {
        val executor = TestApiExecutor(tokens)
        // Builder settings reach every request: the server id adds a path segment, and the secret,
        // acr values and extra parameter appear in the form.
        flowWith(executor) {
            authorizationServerId = "default"
            clientSecret = "shh"
            acrValues = listOf("phr", "phrh")
            additionalParameter = mapOf("extra" to "1")
        }.start("alice", PrimaryFactor.Password("secret"))

        val request = executor.requests.single()
        assertEquals("$ISSUER/oauth2/default/v1/token", request.url)
        assertEquals(
            mapOf("client_secret" to "shh", "acr_values" to "phr phrh", "extra" to "1"),
            request.formParameters.filterKeys { it in setOf("client_secret", "acr_values", "extra") },
        )
    }

    @Test
    fun `one-time code sign-in gives the token`() = runTest {
        val executor = TestApiExecutor(tokens)
        val state = flowWith(executor).start("alice", PrimaryFactor.Otp("123456"))

        assertIs<DirectAuthenticationState.Authenticated>(state)
        val form = executor.form(0)
        // The OTP grant sends its URN grant type, with the login hint and the code as separate
        // fields.
        assertEquals(listOf("urn:okta:params:oauth:grant-type:otp", "alice", "123456"), listOf(form["grant_type"], form["login_hint"], form["otp"]))
    }

    @Test
    fun `token errors become states`() = runTest {
        // The clock is fixed at 42, so the AuthorizationPending timestamp can be checked exactly.
        val flow = flowWith(
            TestApiExecutor(
                oauth2Error("mfa_required", ""","mfa_token":"mfa""""),
                oauth2Error("mfa_required"),
                oauth2Error("authorization_pending"),
                oauth2Error("invalid_grant", ""","error_description":"wrong password""""),
                oauth2Error("something_new"),
            ),
        ) { clock = com.okta.authfoundation.client.OidcClock { 42 } }
        val password = PrimaryFactor.Password("secret")

        // mfa_required with an mfa_token gives MfaRequired; without one it gives invalid_response,
        // and an unrecognized code maps to "unknown".
        assertEquals("mfa", assertIs<DirectAuthenticationState.MfaRequired>(flow.start("alice", password)).mfaContext.mfaToken)
        assertEquals("invalid_response", assertIs<DirectAuthenticationError.InternalError>(flow.start("alice", password)).errorCode)
        assertEquals(DirectAuthenticationState.AuthorizationPending(42), flow.start("alice", password))
        // error_description becomes the description, and the status is the 400 that oauth2Error
        // replies with.
        assertEquals(HttpError.Oauth2Error("invalid_grant", HttpStatusCode.BadRequest, "wrong password"), flow.start("alice", password))
        assertEquals("unknown", assertIs<HttpError.Oauth2Error>(flow.start("alice", password)).errorCode)
    }

    @Test
    fun `authenticationState shows each result and reset puts back Idle`() = runTest {
        val flow = flowWith(TestApiExecutor(tokens))
        // Before any step the published state is Idle.
        assertEquals(DirectAuthenticationState.Idle, flow.authenticationState.value)

        val state = flow.start("alice", PrimaryFactor.Password("secret"))
        assertEquals(state, flow.authenticationState.value)
        assertEquals(DirectAuthenticationState.Idle, flow.reset())
        assertEquals(DirectAuthenticationState.Idle, flow.authenticationState.value)
    }

    @Test
    fun `failed replies come back as states`() = runTest {
        // The scripted replies are a 403 API error body, HTML with status 200, an empty 200, an
        // empty 400 and a null entry. The last assertion expects the null entry to fail with the
        // message "no route".
        val flow = flowWith(
            TestApiExecutor(
                reply(403, """{"errorCode":"E1","errorSummary":"denied","errorId":"id","errorCauses":[{"errorSummary":"locked"}]}"""),
                reply(200, "<html/>", contentType = "text/html"),
                reply(200, ""),
                reply(400, ""),
                null,
            ),
        )
        val password = PrimaryFactor.Password("secret")

        // errorLink is absent, so it is null, and each cause is reduced to its summary.
        assertEquals(
            HttpError.ApiError("E1", "denied", null, "id", listOf("locked"), HttpStatusCode.Forbidden),
            flow.start("alice", password),
        )
        val codes = List(4) { assertIs<DirectAuthenticationError.InternalError>(flow.start("alice", password)) }
        // An empty body gives invalid_response for both 200 and 400, and the executor failure
        // becomes "exception" with its message as the description.
        assertEquals(listOf("invalid_content_type", "invalid_response", "invalid_response", "exception"), codes.map { it.errorCode })
        assertEquals("no route", codes.last().errorDescription)
    }
}
