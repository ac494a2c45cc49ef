/*
 * Stand-in for androidx.credentials, which no registry here serves, and for the device's passkey
 * provider behind it: only the members that the project calls. It answers a passkey request with
 * an assertion computed from the request JSON, signed by a key pair that lives as long as the
 * process, as a provider's stored passkey would.
 */
package androidx.credentials

import android.content.Context
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import org.json.JSONObject

open class Credential

class PublicKeyCredential(val authenticationResponseJson: String) : Credential()

class GetPublicKeyCredentialOption(val requestJson: String)

class GetCredentialRequest(val credentialOptions: List<GetPublicKeyCredentialOption>)

class GetCredentialResponse(val credential: Credential)

class CredentialManager private constructor() {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val options = JSONObject(request.credentialOptions.first().requestJson)
        // A WebAuthn request without a challenge has nothing to sign.
        val challenge = options.getString("challenge")
        val rpId = options.optString("rpId", context.packageName)
        val clientData = JSONObject()
            .put("type", "webauthn.get")
            .put("challenge", challenge)
            .put("origin", "https://$rpId")
            .toString().toByteArray()
        // rpIdHash, then the flags (user present and verified), then a four-byte signature counter.
        val authenticatorData = MessageDigest.getInstance("SHA-256").digest(rpId.toByteArray()) +
            byteArrayOf(0x05, 0, 0, 0, 1)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(passkey.private)
            update(authenticatorData + MessageDigest.getInstance("SHA-256").digest(clientData))
            sign()
        }
        val credentialId = options.optJSONArray("allowCredentials")?.optJSONObject(0)?.optString("id") ?: "stand-in"
        val response = JSONObject()
            .put("id", credentialId)
            .put("type", "public-key")
            .put(
                "response",
                JSONObject()
                    .put("clientDataJSON", base64Url(clientData))
                    .put("authenticatorData", base64Url(authenticatorData))
                    .put("signature", base64Url(signature)),
            )
        return GetCredentialResponse(PublicKeyCredential(response.toString()))
    }

    companion object {
        private val passkey by lazy { KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair() }

        private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun create(context: Context): CredentialManager = CredentialManager()
    }
}
