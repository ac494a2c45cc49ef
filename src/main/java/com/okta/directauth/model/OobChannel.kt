package com.okta.directauth.model

/**
 * The channel of an out-of-band factor, with its wire value.
 */
public enum class OobChannel(public val value: String) {
    PUSH("push"),
    SMS("sms"),
    VOICE("voice");

    public companion object {
        public fun fromString(value: String): OobChannel =
            entries.firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown channel: $value")
    }
}
