/*
 * Lets challenge responses decode through the ChallengeApiResponse interface by choosing a
 * concrete serializer from the body's keys before any field is read.
 */
package com.okta.directauth.http.model

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Custom serializer that selects the correct [ChallengeApiResponse] variant by inspecting
 * whether the raw JSON contains a `"publicKey"` discriminator key.
 *
 * WebAuthn responses carry a `publicKey` field; all other authenticator responses do not.
 */
internal object ChallengeApiResponseSerializer : JsonContentPolymorphicSerializer<ChallengeApiResponse>(ChallengeApiResponse::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<ChallengeApiResponse> {
        return when {
            // Only key presence counts, so a null "publicKey" still selects
            // WebAuthnChallengeResponse, and any object without it, even an empty one, becomes
            // ChallengeResponse.
            element.jsonObject.containsKey("publicKey") -> WebAuthnChallengeResponse.serializer()
            else -> ChallengeResponse.serializer()
        }
    }
}
