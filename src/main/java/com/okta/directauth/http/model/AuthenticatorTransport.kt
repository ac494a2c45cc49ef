/*
 * Maps the transport strings used in JSON onto enum constants through their serial names.
 */
package com.okta.directauth.http.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Enumerated authenticator transports.
 */
@Serializable
internal enum class AuthenticatorTransport {
    @SerialName("ble")
    BLE,

    @SerialName("nfc")
    NFC,

    /**
     * The constant name differs from its wire value, "internal".
     */
    @SerialName("internal")
    PLATFORM,

    @SerialName("usb")
    USB,

    @SerialName("smart-card")
    SMART_CARD,

    @SerialName("hybrid")
    HYBRID
}
