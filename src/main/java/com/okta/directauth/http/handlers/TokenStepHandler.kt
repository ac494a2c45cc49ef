/*
 * Turns one token request into the next direct-authentication state. The request goes through the
 * context's API executor, and the content type is checked first. On HTTP 200 the JSON body is
 * decoded into a token tied to the context's client and issuer. Other statuses go to
 * handleErrorResponse, where the OAuth2 error code picks an MFA, pending-authorization or plain
 * error state. Cancellation and all other throwables are caught and turned into states, so process
 * returns a state instead of throwing.
 */
package com.okta.directauth.http.handlers

import com.okta.authfoundation.client.TokenInfo
import com.okta.directauth.http.DirectAuthTokenRequest
import com.okta.directauth.http.model.TokenResponse
import com.okta.directauth.model.DirectAuthenticationContext
import com.okta.directauth.model.DirectAuthenticationError
import com.okta.directauth.model.DirectAuthenticationErrorCode
import com.okta.directauth.model.DirectAuthenticationState
import com.okta.directauth.model.MfaContext

import io.ktor.http.HttpStatusCode

import java.util.concurrent.CancellationException

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal class TokenStepHandler(
    override val request: DirectAuthTokenRequest,
    override val context: DirectAuthenticationContext,
) : StepHandler {

    /**
     * Each instance gets a fresh random UUID id by default, so two tokens built from identical
     * responses are still unequal; issuedTokenType is never set here and stays null.
     */
    data class DirectAuthToken(
        val id: String = Uuid.random().toString(),
        val clientId: String,
        val issuerUrl: String,
        val tokenType: String,
        val expiresIn: Int,
        val accessToken: String,
        val scope: String?,
        val refreshToken: String?,
        val idToken: String?,
        val deviceSecret: String?,
        val issuedTokenType: String? = null,
    ) : TokenInfo

    override suspend fun process(): DirectAuthenticationState {
        return try {
            // getOrThrow rethrows an executor failure so the catch blocks below can turn it into a
            // state.
            val response = context.apiExecutor.execute(request).getOrThrow()

            // A non-null result is an error state and is returned at once, before the status or
            // body are read.
            validateContentType(response, expectedContentType)?.let {
                return it
            }

            val statusCode = HttpStatusCode.fromValue(response.statusCode)

            if (statusCode == HttpStatusCode.OK) {
                val body = response.body
                // A null or empty body on 200 is reported as invalid_response instead of being
                // passed to the decoder.
                if (body.isNullOrEmpty()) {
                    return DirectAuthenticationError.InternalError(
                        "invalid_response",
                        null,
                        IllegalStateException("Empty response body: HTTP $statusCode"),
                    )
                }

                // A malformed or incomplete body throws here and reaches the Throwable catch as an
                // exception InternalError.
                val tokenResponse = context.json.decodeFromString(
                    TokenResponse.serializer(), body.decodeToString(),
                )

                return DirectAuthenticationState.Authenticated(
                    DirectAuthToken(
                        clientId = context.clientId,
                        issuerUrl = context.issuerUrl,
                        tokenType = tokenResponse.tokenType,
                        expiresIn = tokenResponse.expiresIn,
                        accessToken = tokenResponse.accessToken,
                        scope = tokenResponse.scope,
                        refreshToken = tokenResponse.refreshToken,
                        idToken = tokenResponse.idToken,
                        deviceSecret = tokenResponse.deviceSecret,
                    ),
                )
            }

            handleErrorResponse(response, context, statusCode) { oauth2Error ->
                when (val errorCode = DirectAuthenticationErrorCode.fromString(oauth2Error.error)) {
                    DirectAuthenticationErrorCode.MFA_REQUIRED -> {
                        val mfaToken = oauth2Error.mfaToken
                        // The MFA step cannot continue without mfa_token, so a reply lacking it is
                        // treated as malformed.
                        if (mfaToken != null) {
                            DirectAuthenticationState.MfaRequired(context, MfaContext(context.supportedGrantType, mfaToken))
                        } else {
                            DirectAuthenticationError.InternalError(
                                "invalid_response",
                                null,
                                IllegalStateException("No mfa_token found in body: HTTP $statusCode"),
                            )
                        }
                    }

                    // The state is stamped with the context clock's current epoch second.
                    DirectAuthenticationErrorCode.AUTHORIZATION_PENDING -> DirectAuthenticationState.AuthorizationPending(
                        context.clock.currentTimeEpochSecond(),
                    )

                    else -> DirectAuthenticationError.HttpError.Oauth2Error(errorCode.code, statusCode, oauth2Error.errorDescription)
                }
            }
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Throwable catch, or cancellation would be reported
            // as an InternalError.
            DirectAuthenticationState.Canceled
        } catch (e: Throwable) {
            // Every other failure keeps its message and the throwable itself as the cause.
            DirectAuthenticationError.InternalError(
                "exception",
                e.message,
                e,
            )
        }
    }
}
