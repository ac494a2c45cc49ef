/*
 * Sends an OOB authenticate request and maps the server's reply to the next step of the flow.
 * After the content type is checked, an HTTP 200 body is decoded as an OobAuthenticateResponse and
 * turned into a BindingContext with no challenge grant type. Its binding method then selects
 * OobPending, Prompt or Transfer. Other statuses go through the shared error handler, and all
 * exceptions are returned as Canceled or InternalError states rather than thrown.
 */
package com.okta.directauth.http.handlers

import com.okta.directauth.http.DirectAuthOobAuthenticateRequest
import com.okta.directauth.http.model.OobAuthenticateResponse
import com.okta.directauth.model.BindingContext
import com.okta.directauth.model.BindingMethod
import com.okta.directauth.model.DirectAuthContinuation
import com.okta.directauth.model.DirectAuthenticationContext
import com.okta.directauth.model.DirectAuthenticationError
import com.okta.directauth.model.DirectAuthenticationErrorCode
import com.okta.directauth.model.DirectAuthenticationState
import com.okta.directauth.model.OobChannel

import io.ktor.http.HttpStatusCode

import java.util.concurrent.CancellationException

import kotlin.text.Charsets

/**
 * Step handler for OOB (Out-of-Band) authentication requests.
 *
 * Handles OOB grant responses:
 * - Returns [DirectAuthContinuation.OobPending] for NONE binding method
 * - Returns [DirectAuthContinuation.Transfer] for TRANSFER binding method
 * - Returns [DirectAuthContinuation.Prompt] for PROMPT binding method
 */
internal class OobStepHandler(
    override val request: DirectAuthOobAuthenticateRequest,
    override val context: DirectAuthenticationContext,
) : StepHandler {

    /**
     * Unlike the challenge step, no MfaContext is involved, so the continuations built here
     * receive only the authentication context.
     */
    override suspend fun process(): DirectAuthenticationState =
        try {
            // A failed execution is rethrown by getOrThrow and converted by the catch below into
            // an "exception" InternalError.
            val apiResponse = context.apiExecutor.execute(request).getOrThrow()
            // A non-null state from validateContentType is returned as is, skipping status and
            // body handling.
            validateContentType(apiResponse, expectedContentType)?.let { return it }

            // Only status 200 is success; any other value, including other 2xx codes, is handled
            // as an error response.
            val statusCode = HttpStatusCode.fromValue(apiResponse.statusCode)
            when (statusCode) {
                HttpStatusCode.OK -> {
                    // An absent or empty body returns invalid_response directly from process,
                    // naming the status in the cause.
                    val response =
                        apiResponse.body?.takeIf { it.isNotEmpty() }
                            ?: return DirectAuthenticationError.InternalError(
                                errorCode = "invalid_response",
                                errorDescription = null,
                                cause = IllegalStateException("Empty response body: HTTP $statusCode"),
                            )

                    val oobResponse = context.json.decodeFromString<OobAuthenticateResponse>(String(response, Charsets.UTF_8))
                    // bindingMethod comes from the decoded response as a string and is converted
                    // by BindingMethod.fromString.
                    val method = BindingMethod.fromString(oobResponse.bindingMethod)

                    // A TRANSFER reply without a binding code fails here; e.g. binding method
                    // "transfer" with a null bindingCode yields an InternalError whose description
                    // is this message.
                    check(method != BindingMethod.TRANSFER || oobResponse.bindingCode != null) {
                        "binding_method: transfer without binding_code"
                    }

                    // challengeGrantType is null because this context comes from an OOB
                    // authenticate call, not from a challenge request.
                    val bindingContext =
                        BindingContext(
                            oobCode = oobResponse.oobCode,
                            expiresIn = oobResponse.expiresIn,
                            interval = oobResponse.interval,
                            channel = OobChannel.fromString(oobResponse.channel),
                            bindingMethod = method,
                            userCode = oobResponse.bindingCode,
                            challengeGrantType = null,
                        )

                    // NONE waits for out-of-band approval, PROMPT asks the user for input, and
                    // TRANSFER carries the binding code to display.
                    when (bindingContext.bindingMethod) {
                        BindingMethod.NONE ->
                            DirectAuthContinuation.OobPending(
                                bindingContext = bindingContext,
                                directAuthenticationContext = context,
                            )

                        BindingMethod.PROMPT ->
                            DirectAuthContinuation.Prompt(
                                bindingContext = bindingContext,
                                directAuthenticationContext = context,
                            )

                        BindingMethod.TRANSFER ->
                            DirectAuthContinuation.Transfer(
                                bindingContext = bindingContext,
                                directAuthenticationContext = context,
                            )
                    }
                }

                else -> {
                    // Non-200 replies are parsed by handleErrorResponse; this lambda builds an
                    // Oauth2Error with the normalised error code and the original status.
                    handleErrorResponse(apiResponse, context, statusCode) { errorResponse ->
                        val errorCode = DirectAuthenticationErrorCode.fromString(errorResponse.error)

                        DirectAuthenticationError.HttpError.Oauth2Error(
                            errorCode = errorCode.code,
                            statusCode = statusCode,
                            description = errorResponse.errorDescription,
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Cancellation must be caught before the generic branch, or a cancelled coroutine
            // would surface as an InternalError instead of Canceled.
            if (e is CancellationException) {
                DirectAuthenticationState.Canceled
            } else {
                DirectAuthenticationError.InternalError(
                    errorCode = "exception",
                    errorDescription = e.message,
                    cause = e,
                )
            }
        }
}
