/*
 * Sends the primary authenticate request through the context's API executor and turns the HTTP
 * outcome into a DirectAuthenticationState. The response content type is checked first against the
 * interface's application/json default. A 200 response with a JSON body becomes a WebAuthn
 * continuation. Any other status is passed to handleErrorResponse to build an OAuth2 error.
 * Cancellation maps to Canceled, and every other throwable maps to an InternalError.
 */
package com.okta.directauth.http.handlers

import com.okta.directauth.http.DirectAuthPrimaryAuthenticateRequest
import com.okta.directauth.http.model.WebAuthnChallengeResponse
import com.okta.directauth.model.DirectAuthContinuation
import com.okta.directauth.model.DirectAuthenticationContext
import com.okta.directauth.model.DirectAuthenticationError
import com.okta.directauth.model.DirectAuthenticationErrorCode
import com.okta.directauth.model.DirectAuthenticationState

import io.ktor.http.HttpStatusCode

import java.util.concurrent.CancellationException

/**
 * Handler for primary authentication step.
 *
 * A 200 OK response carries a WebAuthn challenge; any other status is handled as an error response.
 */
internal class PrimaryAuthenticateStepHandler(
    override val request: DirectAuthPrimaryAuthenticateRequest,
    override val context: DirectAuthenticationContext,
) : StepHandler {
    override suspend fun process(): DirectAuthenticationState {
        try {
            // getOrThrow rethrows a failed execution result, so the catch blocks below turn
            // transport failures into states.
            val response = context.apiExecutor.execute(request).getOrThrow()

            // Validate content type
            validateContentType(response, expectedContentType)?.let { return it }

            // Only exactly 200 counts as a challenge; for example, 201 or 204 falls to the error
            // branch.
            val statusCode = HttpStatusCode.fromValue(response.statusCode)

            return when (statusCode) {
                HttpStatusCode.OK -> {
                    // WebAuthn challenge flow - 200 OK response
                    val body = response.body?.decodeToString()
                    // This returns from process itself, so an empty or missing body never reaches
                    // JSON decoding.
                    if (body.isNullOrEmpty()) {
                        return DirectAuthenticationError.InternalError(
                            "invalid_response",
                            null,
                            IllegalStateException("Empty response body: HTTP $statusCode"),
                        )
                    }

                    // Malformed JSON throws here and is reported by the Throwable catch as an
                    // "exception" InternalError.
                    val webAuthnResponse = context.json.decodeFromString(
                        WebAuthnChallengeResponse.serializer(),
                        body,
                    )

                    DirectAuthContinuation.WebAuthn(
                        webAuthnResponse,
                        context,
                    )
                }

                else -> {

                    handleErrorResponse(response, context, statusCode) { apiError ->
                        val errorCode = DirectAuthenticationErrorCode.fromString(apiError.error)
                        DirectAuthenticationError.HttpError.Oauth2Error(
                            errorCode.code,
                            statusCode,
                            apiError.errorDescription,
                        )
                    }
                }
            }
        } catch (cancellationException: CancellationException) {
            // This catch must precede the Throwable catch, or cancellation would be reported as an
            // InternalError.
            return DirectAuthenticationState.Canceled
        } catch (e: Throwable) {
            return DirectAuthenticationError.InternalError(
                "exception",
                e.message,
                e,
            )
        }
    }
}
