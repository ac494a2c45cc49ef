package com.okta.directauth.model

/**
 * The first factor that start signs in with.
 */
public sealed class PrimaryFactor {
    public data class Password(val password: String) : PrimaryFactor()

    public data class Otp(val passCode: String) : PrimaryFactor()

    public data class Oob(val channel: OobChannel) : PrimaryFactor()

    public object WebAuthn : PrimaryFactor()
}
