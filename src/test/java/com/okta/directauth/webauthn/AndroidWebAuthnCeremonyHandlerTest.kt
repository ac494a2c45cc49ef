/*
 * Runs the Android ceremony handler in a Robolectric activity against CredentialManager. The first
 * test checks that the decoded client data is a webauthn.get for the request's challenge and that
 * the other parts of the assertion are non-empty. The second checks that a request without a
 * challenge fails.
 */
package com.okta.directauth.webauthn

import android.app.Activity
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidWebAuthnCeremonyHandlerTest {
    private val handler = AndroidWebAuthnCeremonyHandler(Robolectric.buildActivity(Activity::class.java).setup().get())

    @Test
    fun `the assertion answers the request's challenge`() = runTest {
        val assertion = handler.performAssertion("""{"challenge":"abc","rpId":"localhost"}""").getOrThrow()

        // clientDataJSON is base64url text; it is decoded and parsed to read its type and
        // challenge.
        val clientData = JSONObject(String(Base64.getUrlDecoder().decode(assertion.clientDataJSON)))
        assertEquals(listOf("webauthn.get", "abc"), listOf(clientData.getString("type"), clientData.getString("challenge")))
        assertTrue(assertion.authenticatorData.isNotEmpty() && assertion.signature.isNotEmpty())
    }

    @Test
    fun `a request without a challenge fails`() = runTest {
        assertTrue(handler.performAssertion("""{"rpId":"localhost"}""").isFailure)
    }
}
