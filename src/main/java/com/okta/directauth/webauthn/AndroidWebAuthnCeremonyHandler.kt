/*
 * Runs a WebAuthn assertion through Android's Credential Manager and turns the returned passkey
 * JSON into a WebAuthnAssertionResponse, reporting every failure as a failed Result.
 */
package com.okta.directauth.webauthn

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import com.okta.directauth.api.WebAuthnCeremonyHandler
import com.okta.directauth.model.WebAuthnAssertionResponse
import org.json.JSONObject

class AndroidWebAuthnCeremonyHandler(
    private val activity: Activity
) : WebAuthnCeremonyHandler {

    /**
     * Any exception, such as a cancelled prompt, a credential that is not a PublicKeyCredential,
     * or a missing JSON field, becomes Result.failure instead of being thrown.
     */
    override suspend fun performAssertion(challengeData: String): Result<WebAuthnAssertionResponse> = runCatching {
        val credentialManager = CredentialManager.create(activity)
        // challengeData is passed through unchanged as the request JSON, so it must already be a
        // WebAuthn request options object.
        val option = GetPublicKeyCredentialOption(challengeData)
        val request = GetCredentialRequest(listOf(option))

        val response = credentialManager.getCredential(activity, request)
        val credential = response.credential as PublicKeyCredential

        val json = JSONObject(credential.authenticationResponseJson)
        // getString throws if any of the three required fields is absent here.
        val responseJson = json.getJSONObject("response")

        WebAuthnAssertionResponse(
            clientDataJSON = responseJson.getString("clientDataJSON"),
            authenticatorData = responseJson.getString("authenticatorData"),
            signature = responseJson.getString("signature"),
            // A missing or blank user handle is reported as null
            userHandle = responseJson.optString("userHandle").takeIf { it.isNotBlank() }
        )
    }
}
