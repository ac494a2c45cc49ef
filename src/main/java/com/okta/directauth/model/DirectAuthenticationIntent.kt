package com.okta.directauth.model

/**
 * What the sign-in is for, sent as the intent parameter.
 */
public enum class DirectAuthenticationIntent(public val value: String) {
    SIGN_IN("signin"),
}
