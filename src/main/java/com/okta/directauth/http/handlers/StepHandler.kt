package com.okta.directauth.http.handlers

import com.okta.authfoundation.api.http.ApiFormRequest
import com.okta.directauth.model.DirectAuthenticationContext
import com.okta.directauth.model.DirectAuthenticationState

/**
 * Handler pattern for processing direct authentication step responses.
 *
 * Handlers use ApiFormRequest and handle all response types (success, errors).
 */
internal interface StepHandler {
    /**
     * The request object for this step.
     */
    val request: ApiFormRequest

    /**
     * The direct authentication context.
     */
    val context: DirectAuthenticationContext

    /**
     * Process the response and return the resulting state.
     *
     * @return the resulting DirectAuthenticationState
     */
    suspend fun process(): DirectAuthenticationState

    /**
     * The expected content type of the response
     */
    val expectedContentType: String
        get() = "application/json"

}
