/*
 * Chooses the token endpoint form for each way of finishing a sign-in. Every subclass posts
 * grant_type plus its own fields to "token" through DirectAuthRequest, so the context settings and
 * the dropping of null values apply to all of them. The grants without mfa_token finish a first
 * factor, and the ones with it finish a second factor after a challenge. WebAuthn assertions
 * become form fields through one shared private helper.
 */
package com.okta.directauth.http

import com.okta.authfoundation.ChallengeGrantType
import com.okta.authfoundation.GrantType
import com.okta.directauth.model.DirectAuthenticationContext
import com.okta.directauth.model.WebAuthnAssertionResponse

/**
 * A request to the token endpoint, one subclass a grant type.
 */
internal sealed class DirectAuthTokenRequest(
    context: DirectAuthenticationContext,
    grantType: GrantType,
    parameters: Map<String, String?>,
) : DirectAuthRequest(context, "token", mapOf("grant_type" to grantType.value) + parameters) {
    class Password(context: DirectAuthenticationContext, username: String, password: String) :
        DirectAuthTokenRequest(context, GrantType.Password, mapOf("username" to username, "password" to password))

    class Otp(context: DirectAuthenticationContext, loginHint: String, otp: String) :
        DirectAuthTokenRequest(context, GrantType.Otp, mapOf("login_hint" to loginHint, "otp" to otp))

    /**
     * A null bindingCode is left out of the form, so polling sends only oob_code and a prompted
     * code goes as binding_code.
     */
    class Oob(context: DirectAuthenticationContext, oobCode: String, bindingCode: String? = null) :
        DirectAuthTokenRequest(context, GrantType.Oob, mapOf("oob_code" to oobCode, "binding_code" to bindingCode))

    class WebAuthn(context: DirectAuthenticationContext, assertion: WebAuthnAssertionResponse) :
        DirectAuthTokenRequest(context, GrantType.WebAuthn, assertion.formParameters())

    /**
     * Same as Oob, but mfa_token ties the out-of-band approval to the first factor that has
     * already passed.
     */
    class OobMfa(context: DirectAuthenticationContext, mfaToken: String, oobCode: String, bindingCode: String? = null) :
        DirectAuthTokenRequest(
            context,
            ChallengeGrantType.OobMfa,
            mapOf("mfa_token" to mfaToken, "oob_code" to oobCode, "binding_code" to bindingCode),
        )

    class OtpMfa(context: DirectAuthenticationContext, mfaToken: String, otp: String) :
        DirectAuthTokenRequest(context, ChallengeGrantType.OtpMfa, mapOf("mfa_token" to mfaToken, "otp" to otp))

    class WebAuthnMfa(context: DirectAuthenticationContext, mfaToken: String, assertion: WebAuthnAssertionResponse) :
        DirectAuthTokenRequest(context, ChallengeGrantType.WebAuthnMfa, mapOf("mfa_token" to mfaToken) + assertion.formParameters())
}

/**
 * userHandle may be null, and then no user_handle field is sent; the other three fields are always
 * sent.
 */
private fun WebAuthnAssertionResponse.formParameters(): Map<String, String?> = mapOf(
    "client_data_json" to clientDataJSON,
    "authenticator_data" to authenticatorData,
    "signature_data" to signature,
    "user_handle" to userHandle,
)
