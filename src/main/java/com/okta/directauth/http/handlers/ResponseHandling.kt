/*
 * What every step handler does with a reply besides its own success case: the content-type check,
 * the decoding of an error body, the reading of a challenge type and the check for an empty body.
 */
package com.okta.directauth.http.handlers

import com.okta.authfoundation.ChallengeGrantType
import com.okta.authfoundation.api.http.ApiResponse
import com.okta.directauth.http.model.ApiErrorResponse
import com.okta.directauth.http.model.DirectAuthenticationErrorResponse
import com.okta.directauth.http.model.ErrorResponse
import com.okta.directauth.model.DirectAuthenticationContext
import com.okta.directauth.model.DirectAuthenticationError
import com.okta.directauth.model.DirectAuthenticationState
import io.ktor.http.HttpStatusCode
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * Null when the reply's media type is [expected], else an invalid_content_type InternalError.
 */
internal fun validateContentType(response: ApiResponse, expected: String): DirectAuthenticationState? =
    if (response.contentType?.substringBefore(';')?.trim().equals(expected, ignoreCase = true)) {
        null
    } else {
        DirectAuthenticationError.InternalError(
            "invalid_content_type",
            null,
            IllegalStateException("Expected $expected, got ${response.contentType}"),
        )
    }

/**
 * Decodes an error reply: the API's own error body becomes an ApiError, and an OAuth2 error body is
 * handed to [onOauth2Error]. An empty body is invalid_response.
 */
internal fun handleErrorResponse(
    response: ApiResponse,
    context: DirectAuthenticationContext,
    statusCode: HttpStatusCode,
    onOauth2Error: (DirectAuthenticationErrorResponse) -> DirectAuthenticationState,
): DirectAuthenticationState {
    val body = response.body
    if (body.isNullOrEmpty()) {
        return DirectAuthenticationError.InternalError(
            "invalid_response",
            null,
            IllegalStateException("Empty response body: HTTP $statusCode"),
        )
    }
    return when (val error = context.json.decodeFromString<ApiErrorResponse>(body.decodeToString())) {
        is ErrorResponse -> DirectAuthenticationError.HttpError.ApiError(
            errorCode = error.errorCode,
            errorSummary = error.errorSummary,
            errorLink = error.errorLink,
            errorId = error.errorId,
            errorCauses = error.errorCauses?.map { it.errorSummary },
            statusCode = statusCode,
        )
        is DirectAuthenticationErrorResponse -> onOauth2Error(error)
    }
}

internal fun String.asChallengeGrantType(): ChallengeGrantType =
    listOf(ChallengeGrantType.OobMfa, ChallengeGrantType.OtpMfa, ChallengeGrantType.WebAuthnMfa).firstOrNull { it.value == this }
        ?: throw IllegalArgumentException("Unsupported challenge type: $this")

@OptIn(ExperimentalContracts::class)
internal fun ByteArray?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || isEmpty()
}
