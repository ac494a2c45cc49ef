/*
 * Builds the form POSTs that the flow sends to the authorization server. The abstract base derives
 * the endpoint URL, the fixed headers and the form from the context, and the subclasses here
 * supply only an endpoint name and their own parameters for the oob-authenticate,
 * primary-authenticate and challenge calls. Every value is computed in the constructor, so a
 * request keeps the context's settings as they were when it was created.
 */
package com.okta.directauth.http

import com.okta.authfoundation.ChallengeGrantType
import com.okta.authfoundation.GrantType
import com.okta.authfoundation.api.http.ApiFormRequest
import com.okta.directauth.SDK_VERSION
import com.okta.directauth.model.DirectAuthenticationContext
import com.okta.directauth.model.OobChannel

/**
 * A form POST to one endpoint of the authorization server: every request carries the client's
 * settings from the context, then the additional parameters, then its own (null ones left out).
 */
internal abstract class DirectAuthRequest(
    context: DirectAuthenticationContext,
    endpoint: String,
    ownParameters: Map<String, String?>,
) : ApiFormRequest {
    override val url: String = buildString {
        append(context.issuerUrl.removeSuffix("/")).append("/oauth2")
        if (context.authorizationServerId.isNotBlank()) append("/").append(context.authorizationServerId)
        append("/v1/").append(endpoint)
    }

    override val headers: Map<String, String> = mapOf("Accept" to "application/json", "User-Agent" to SDK_VERSION)

    /**
     * The order of puts matters because a later put overwrites an earlier one: additionalParameter
     * can replace client_id, scope or intent, and a request's own parameters override both.
     */
    override val formParameters: Map<String, String> = buildMap {
        put("client_id", context.clientId)
        put("scope", context.scope.joinToString(" "))
        if (context.clientSecret.isNotBlank()) put("client_secret", context.clientSecret)
        if (context.acrValues.isNotEmpty()) put("acr_values", context.acrValues.joinToString(" "))
        put("intent", context.directAuthenticationIntent.value)
        putAll(context.additionalParameter)
        // Null values are skipped, so optional fields such as binding_code can be passed as they
        // are without a check at each call site.
        ownParameters.forEach { (name, value) -> if (value != null) put(name, value) }
    }
}

internal class DirectAuthOobAuthenticateRequest(
    context: DirectAuthenticationContext,
    loginHint: String,
    channel: OobChannel,
) : DirectAuthRequest(context, "oob-authenticate", mapOf("login_hint" to loginHint, "channel_hint" to channel.value))

/**
 * Always sends the WebAuthn grant type as challenge_hint, so this request is only for starting a
 * passkey sign-in.
 */
internal class DirectAuthPrimaryAuthenticateRequest(
    context: DirectAuthenticationContext,
    loginHint: String,
) : DirectAuthRequest(context, "primary-authenticate", mapOf("login_hint" to loginHint, "challenge_hint" to GrantType.WebAuthn.value))

/**
 * The challenge types are sent as one space-separated string of wire values, for example "a b" for
 * two types.
 */
internal class DirectAuthChallengeRequest(
    context: DirectAuthenticationContext,
    mfaToken: String,
    challengeTypes: List<ChallengeGrantType>,
) : DirectAuthRequest(
    context,
    "challenge",
    mapOf("mfa_token" to mfaToken, "challenge_types_supported" to challengeTypes.joinToString(" ") { it.value }),
)
