/*
 * Collects optional settings for a direct authentication flow through a receiver lambda, then
 * checks the required issuer, client id and scope and packs everything into one context for the
 * flow implementation. Callers must go through create, which applies the lambda to a fresh builder
 * before any check, so the lambda can change only the mutable optional fields, never the required
 * arguments. Any failure, from the lambda or from a check, comes back as a failed Result instead
 * of a thrown exception.
 */
package com.okta.directauth

import com.okta.authfoundation.ChallengeGrantType
import com.okta.authfoundation.GrantType
import com.okta.authfoundation.api.http.ApiExecutor
import com.okta.authfoundation.api.http.KtorHttpExecutor
import com.okta.authfoundation.api.log.AuthFoundationLogger
import com.okta.authfoundation.api.log.getDefaultAuthFoundationLogger
import com.okta.authfoundation.client.OidcClock
import com.okta.directauth.api.DirectAuthenticationFlow
import com.okta.directauth.model.DirectAuthenticationContext
import com.okta.directauth.model.DirectAuthenticationIntent
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import kotlin.time.Clock

/**
 * The private constructor leaves create as the only way to get a builder, so every flow passes its
 * checks.
 */
public class DirectAuthenticationFlowBuilder private constructor() {
    public var authorizationServerId: String = ""
    public var clientSecret: String = ""
    public var directAuthenticationIntent: DirectAuthenticationIntent = DirectAuthenticationIntent.SIGN_IN

    /**
     * Defaults to every grant type listed here; the build lambda may replace it with a narrower
     * list.
     */
    public var supportedGrantType: List<GrantType> = listOf(
        GrantType.Password,
        GrantType.Oob,
        GrantType.Otp,
        ChallengeGrantType.OobMfa,
        ChallengeGrantType.OtpMfa,
        GrantType.WebAuthn,
        ChallengeGrantType.WebAuthnMfa
    )

    public var acrValues: List<String> = listOf()
    public var apiExecutor: ApiExecutor = KtorHttpExecutor()
    public var logger: AuthFoundationLogger = getDefaultAuthFoundationLogger()
    /**
     * The default clock reports the current system time as whole seconds since the Unix epoch.
     */
    public var clock: OidcClock = OidcClock { Clock.System.now().epochSeconds }
    public var additionalParameter: Map<String, String> = mapOf()

    public companion object {
        // @JvmOverloads also generates a Java overload without buildAction, and that overload
        // keeps every default above.
        @JvmStatic
        @JvmOverloads
        public fun create(
            issuerUrl: String,
            clientId: String,
            scope: List<String>,
            buildAction: (DirectAuthenticationFlowBuilder.() -> Unit)? = null,
        ): Result<DirectAuthenticationFlow> = runCatching {
            // The lambda runs before the checks below, so an exception thrown inside it also ends
            // up as Result.failure.
            val builder = DirectAuthenticationFlowBuilder().apply {
                buildAction?.invoke(this)
            }

            require(runCatching {
                val parsedIssuerUrl = Url(issuerUrl)
                parsedIssuerUrl.protocol == URLProtocol.HTTPS &&
                    parsedIssuerUrl.host.isNotBlank()
            }.getOrDefault(false)) {
                "issuerUrl must be a valid https URL."
            }

            // require throws IllegalArgumentException, and the outer runCatching turns it into
            // Result.failure carrying this message.
            require(clientId.isNotBlank()) {
                "clientId must be set and not empty."
            }

            require(scope.isNotEmpty()) {
                "scope must be set and not empty."
            }

            DirectAuthenticationFlowImpl(
                DirectAuthenticationContext(
                    issuerUrl = issuerUrl,
                    clientId = clientId,
                    scope = scope,
                    authorizationServerId = builder.authorizationServerId,
                    clientSecret = builder.clientSecret,
                    supportedGrantType = builder.supportedGrantType,
                    acrValues = builder.acrValues,
                    directAuthenticationIntent = builder.directAuthenticationIntent,
                    apiExecutor = builder.apiExecutor,
                    logger = builder.logger,
                    clock = builder.clock,
                    additionalParameter = builder.additionalParameter
                )
            )
        }
    }
}
