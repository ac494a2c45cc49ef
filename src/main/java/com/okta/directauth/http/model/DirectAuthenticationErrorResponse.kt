package com.okta.directauth.http.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An OAuth2 error body.
 */
@Serializable
internal data class DirectAuthenticationErrorResponse(
    @SerialName("error") val error: String,
    @SerialName("error_description") val errorDescription: String? = null,
    @SerialName("mfa_token") val mfaToken: String? = null,
) : ApiErrorResponse
