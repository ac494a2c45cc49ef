package com.okta.directauth.api

import com.okta.directauth.model.DirectAuthenticationState
import com.okta.directauth.model.PrimaryFactor
import kotlinx.coroutines.flow.StateFlow

/**
 * One direct authentication flow, made by DirectAuthenticationFlowBuilder.create.
 */
public interface DirectAuthenticationFlow {
    /**
     * The result of the latest step: start, a continuation's proceed, or a challenge.
     */
    public val authenticationState: StateFlow<DirectAuthenticationState>

    /**
     * Starts signing in [loginHint] with [primaryFactor]; every failure comes back as a state.
     */
    public suspend fun start(loginHint: String, primaryFactor: PrimaryFactor): DirectAuthenticationState

    /**
     * Puts the published state back to Idle.
     */
    public fun reset(): DirectAuthenticationState
}
