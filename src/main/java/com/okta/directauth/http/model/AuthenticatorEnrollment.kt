package com.okta.directauth.http.model

import kotlinx.serialization.Serializable

/**
 * Contains information specific to an authenticator enrollment.
 */
@Serializable
internal data class AuthenticatorEnrollment(
    /**
     * The unique identifier of the enrolled authenticator.
     */
    val credentialId: String,

    /**
     * The user's preferred display name of the enrolled authenticator, for use in the UI.
     * For example, "YubiKey 5" or "Touch ID".
     */
    val displayName: String? = null,

    /**
     * Additional profile information of the enrolled authenticator, as string key-value pairs.
     */
    val profile: Map<String, String>? = null
)
