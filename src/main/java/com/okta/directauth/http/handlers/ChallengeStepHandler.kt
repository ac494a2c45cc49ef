/*
 * Runs one MFA challenge call and turns its HTTP reply into the next authentication state. process
 * sends the request through the context's API executor and checks the content type. On HTTP 200 it
 * decodes the body as a ChallengeApiResponse: a WebAuthn reply becomes a WebAuthn continuation,
 * while OOB and OTP replies are first reduced to a BindingContext whose binding method picks
 * OobPending, Transfer or Prompt. Any other status goes to the shared error handler as an OAuth2
 * error. Every thrown exception, cancellation included, comes back as a returned state, and the
 * given MfaContext is carried unchanged into each continuation.
 */
package com.okta.directauth.http.handlers

import com.okta.authfoundation.ChallengeGrantType
import com.okta.directauth.http.DirectAuthChallengeRequest
import com.okta.directauth.http.model.ChallengeApiResponse
import com.okta.directauth.http.model.ChallengeResponse
import com.okta.directauth.http.model.WebAuthnChallengeResponse
import com.okta.directauth.model.BindingContext
import com.okta.directauth.model.BindingMethod
import com.okta.directauth.model.DirectAuthContinuation
import com.okta.directauth.model.DirectAuthenticationContext
import com.okta.directauth.model.DirectAuthenticationError
import com.okta.directauth.model.DirectAuthenticationErrorCode
import com.okta.directauth.model.DirectAuthenticationState
import com.okta.directauth.model.MfaContext
import com.okta.directauth.model.OobChannel

import io.ktor.http.HttpStatusCode

import java.util.concurrent.CancellationException

import kotlin.text.Charsets

/**
 * Step handler for challenge requests.
 *
 * Handles challenge initiation for various MFA types (OTP MFA, OOB MFA,
 * WebAuthn). Returns specific continuation states based on the challenge type and
 * binding method: [DirectAuthContinuation.OobPending],
 * [DirectAuthContinuation.Prompt],
 * [DirectAuthContinuation.Transfer], or
 * [DirectAuthContinuation.WebAuthn].
 */
internal class ChallengeStepHandler(
    override val request: DirectAuthChallengeRequest,
    override val context: DirectAuthenticationContext,
    val mfaContext: MfaContext,
) : StepHandler {

    /**
     * Never throws: every outcome, including transport, parsing and validation failures, is
     * returned as a DirectAuthenticationState.
     */
    override suspend fun process(): DirectAuthenticationState =
        try {
            // getOrThrow rethrows a failed execution, which the catch below turns into an
            // InternalError with code "exception".
            val apiResponse = context.apiExecutor.execute(request).getOrThrow()
            // A non-null result from validateContentType ends processing with that state, before
            // the status or body is looked at.
            validateContentType(apiResponse, expectedContentType)?.let { return it }

            // Only exactly 200 is treated as success; a 201 or 204, for example, falls into the
            // error branch below.
            val statusCode = HttpStatusCode.fromValue(apiResponse.statusCode)
            when (statusCode) {
                HttpStatusCode.OK -> {
                    // A null or zero-length body returns invalid_response straight out of process,
                    // with the status recorded in the cause's message.
                    val response =
                        apiResponse.body?.takeIf { it.isNotEmpty() }
                            ?: return DirectAuthenticationError.InternalError(
                                errorCode = "invalid_response",
                                errorDescription = null,
                                cause = IllegalStateException("Empty response body: HTTP $statusCode"),
                            )

                    // Malformed JSON throws and ends up as an "exception" InternalError.
                    when (val challengeResponse = context.json.decodeFromString<ChallengeApiResponse>(String(response, Charsets.UTF_8))) {
                        // Handle WebAuthn response
                        is WebAuthnChallengeResponse ->
                            DirectAuthContinuation.WebAuthn(
                                credential = challengeResponse,
                                directAuthenticationContext = context,
                                mfaContext = mfaContext,
                            )

                        // Handle OOB and OTP challenges
                        is ChallengeResponse -> {
                            val challengeType = challengeResponse.challengeType.asChallengeGrantType()

                            val bindingContext =
                                when (challengeType) {
                                    // An OOB challenge must carry channel, binding method, oobCode
                                    // and expiresIn. Any missing one makes requireNotNull throw
                                    // IllegalArgumentException, which is reported as an
                                    // InternalError rather than a partial BindingContext.
                                    ChallengeGrantType.OobMfa -> {
                                        val oobChannel = OobChannel.fromString(requireNotNull(challengeResponse.channel))
                                        val method = BindingMethod.fromString(requireNotNull(challengeResponse.bindingMethod))
                                        // TRANSFER needs a binding code, PUSH needs a polling interval
                                        if (method == BindingMethod.TRANSFER) requireNotNull(challengeResponse.bindingCode)
                                        if (oobChannel == OobChannel.PUSH) requireNotNull(challengeResponse.interval)
                                        // interval and userCode stay nullable here; they are only
                                        // required by the checks above for PUSH and TRANSFER
                                        // respectively.
                                        BindingContext(
                                            oobCode = requireNotNull(challengeResponse.oobCode),
                                            expiresIn = requireNotNull(challengeResponse.expiresIn),
                                            interval = challengeResponse.interval,
                                            channel = oobChannel,
                                            bindingMethod = method,
                                            userCode = challengeResponse.bindingCode,
                                            challengeGrantType = challengeType,
                                        )
                                    }

                                    // OTP has no OOB data, so only the grant type is set, and
                                    // PROMPT is fixed so the flow always continues by asking for a
                                    // code.
                                    ChallengeGrantType.OtpMfa -> BindingContext(challengeGrantType = challengeType, bindingMethod = BindingMethod.PROMPT)

                                    else -> error("Unsupported challenge type: $challengeType")
                                }

                            // The continuation type follows the binding method: NONE waits on the
                            // out-of-band channel, TRANSFER carries the binding code to show, and
                            // PROMPT collects user input.
                            when (bindingContext.bindingMethod) {
                                BindingMethod.NONE ->
                                    DirectAuthContinuation.OobPending(
                                        bindingContext = bindingContext,
                                        directAuthenticationContext = context,
                                        mfaContext = mfaContext,
                                    )

                                BindingMethod.TRANSFER ->
                                    DirectAuthContinuation.Transfer(
                                        bindingContext = bindingContext,
                                        directAuthenticationContext = context,
                                        mfaContext = mfaContext,
                                    )

                                BindingMethod.PROMPT ->
                                    DirectAuthContinuation.Prompt(
                                        bindingContext = bindingContext,
                                        directAuthenticationContext = context,
                                        mfaContext = mfaContext,
                                    )
                            }
                        }
                    }
                }

                else -> {
                    // Every non-200 status is delegated to handleErrorResponse; this lambda only
                    // maps a parsed error body to an Oauth2Error with the same status.
                    handleErrorResponse(apiResponse, context, statusCode) { errorResponse ->
                        val errorCode = DirectAuthenticationErrorCode.fromString(errorResponse.error)

                        // The raw error string is normalised through
                        // DirectAuthenticationErrorCode.fromString, so the returned code is that
                        // enum's code, not the server's text verbatim.
                        DirectAuthenticationError.HttpError.Oauth2Error(
                            errorCode = errorCode.code,
                            statusCode = statusCode,
                            description = errorResponse.errorDescription,
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Coroutine cancellation throws this exception type; without this check the Throwable
            // catch would report a cancelled call as an InternalError instead of Canceled.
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
