package com.okta.directauth.http.model

import kotlinx.serialization.Serializable

/**
 * Represents the structured error response when a Direct Authentication API operation fails.
 */
@Serializable(with = ApiErrorResponseSerializer::class)
internal sealed interface ApiErrorResponse
