/*
 * Lets callers decode any JSON error body through the ApiErrorResponse interface by choosing a
 * concrete model from which top-level keys are present, before any field is read.
 */
package com.okta.directauth.http.model

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Discriminator-based serializer that dispatches [ApiErrorResponse] to either
 * [DirectAuthenticationErrorResponse] (top-level `"error"` key) or [ErrorResponse] (`"errorCode"` key).
 */
internal object ApiErrorResponseSerializer : JsonContentPolymorphicSerializer<ApiErrorResponse>(ApiErrorResponse::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<ApiErrorResponse> {
        // A JSON array or primitive fails here, before any key is checked.
        val obj = element.jsonObject
        return when {
            // "error" is checked first, so a body carrying both keys decodes as
            // DirectAuthenticationErrorResponse.
            obj.containsKey("error") -> DirectAuthenticationErrorResponse.serializer()
            obj.containsKey("errorCode") -> ErrorResponse.serializer()
            else -> throw IllegalArgumentException("Unrecognized error response structure: ${obj.keys}")
        }
    }
}
