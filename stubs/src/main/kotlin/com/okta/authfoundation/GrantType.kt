/*
 * Stand-in for the grant types of the maker's auth foundation library, which this project may not
 * use: only the members that the direct authentication code calls.
 */
package com.okta.authfoundation

/**
 * An OAuth2 grant type and the value that the token endpoint's grant_type parameter carries.
 */
public sealed class GrantType(public val value: String) {
    public object Password : GrantType("password")
    public object Oob : GrantType("urn:okta:params:oauth:grant-type:oob")
    public object Otp : GrantType("urn:okta:params:oauth:grant-type:otp")
    public object WebAuthn : GrantType("urn:okta:params:oauth:grant-type:webauthn")
}

/**
 * The grant types that finish a second factor after mfa_required.
 */
public sealed class ChallengeGrantType(value: String) : GrantType(value) {
    public object OobMfa : ChallengeGrantType("http://auth0.com/oauth/grant-type/mfa-oob")
    public object OtpMfa : ChallengeGrantType("http://auth0.com/oauth/grant-type/mfa-otp")
    public object WebAuthnMfa : ChallengeGrantType("urn:okta:params:oauth:grant-type:mfa-webauthn")
}
