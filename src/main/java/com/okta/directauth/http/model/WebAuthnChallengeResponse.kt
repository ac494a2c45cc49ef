package com.okta.directauth.http.model

import kotlinx.serialization.Serializable

/**
 * A WebAuthn challenge, from primary-authenticate or from the challenge endpoint. [publicKey] is
 * handed to the platform's passkey ceremony as it is.
 */
@Serializable
internal data class WebAuthnChallengeResponse(
    val publicKey: PublicKeyCredentialRequestOptions,
    val authenticatorEnrollments: List<AuthenticatorEnrollment>? = null,
) : ChallengeApiResponse

@Serializable
internal data class PublicKeyCredentialRequestOptions(
    val challenge: String,
    val rpId: String? = null,
    val allowCredentials: List<PublicKeyCredentialDescriptor>? = null,
    val timeout: Long? = null,
    val userVerification: String? = null,
)

@Serializable
internal data class PublicKeyCredentialDescriptor(
    val id: String,
    val type: String,
    val transports: List<AuthenticatorTransport>? = null,
)
