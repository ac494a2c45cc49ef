package com.okta.directauth.http.model

import kotlinx.serialization.Serializable

/**
 * The API's own error body.
 */
@Serializable
internal data class ErrorResponse(
    val errorCode: String,
    val errorSummary: String,
    val errorLink: String? = null,
    val errorId: String? = null,
    val errorCauses: List<Cause>? = null,
) : ApiErrorResponse
