package com.okta.directauth.http.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The oob-authenticate endpoint's reply on success.
 */
@Serializable
internal data class OobAuthenticateResponse(
    @SerialName("oob_code") val oobCode: String,
    @SerialName("expires_in") val expiresIn: Int,
    @SerialName("interval") val interval: Int? = null,
    @SerialName("channel") val channel: String,
    @SerialName("binding_method") val bindingMethod: String,
    @SerialName("binding_code") val bindingCode: String? = null,
)
