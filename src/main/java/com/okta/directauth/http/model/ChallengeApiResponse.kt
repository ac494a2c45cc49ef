package com.okta.directauth.http.model

import kotlinx.serialization.Serializable

/**
 * Represents the successful response from the challenge API. This interface is implemented
 * by specific response types based on the authenticator type being challenged.
 */
@Serializable(with = ChallengeApiResponseSerializer::class)
internal sealed interface ChallengeApiResponse
