package com.okta.directauth.model

/**
 * How an out-of-band factor is bound to this sign-in, with its wire value.
 */
public enum class BindingMethod(public val value: String) {
    NONE("none"),
    PROMPT("prompt"),
    TRANSFER("transfer");

    public companion object {
        public fun fromString(value: String): BindingMethod =
            entries.firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown binding method: $value")
    }
}
