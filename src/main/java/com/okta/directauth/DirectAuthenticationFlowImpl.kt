/*
 * Runs one authentication attempt by choosing a request and step handler from the primary factor,
 * processing it, and publishing the outcome on the state flow held in the context. Exceptions are
 * turned into states, so start hands back a state instead of throwing. reset puts the published
 * state back to Idle.
 */
package com.okta.directauth

import com.okta.directauth.api.DirectAuthenticationFlow
import com.okta.directauth.http.DirectAuthOobAuthenticateRequest
import com.okta.directauth.http.DirectAuthPrimaryAuthenticateRequest
import com.okta.directauth.http.DirectAuthTokenRequest
import com.okta.directauth.http.handlers.OobStepHandler
import com.okta.directauth.http.handlers.PrimaryAuthenticateStepHandler
import com.okta.directauth.http.handlers.StepHandler
import com.okta.directauth.http.handlers.TokenStepHandler
import com.okta.directauth.model.DirectAuthenticationContext
import com.okta.directauth.model.DirectAuthenticationError
import com.okta.directauth.model.DirectAuthenticationState
import com.okta.directauth.model.PrimaryFactor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class DirectAuthenticationFlowImpl internal constructor(internal val context: DirectAuthenticationContext) : DirectAuthenticationFlow {
    /**
     * Read-only view of the context's mutable flow; within this class, only start and reset write
     * to it.
     */
    override val authenticationState: StateFlow<DirectAuthenticationState> = context.authenticationStateFlow.asStateFlow()

    /**
     * Password and OTP go straight to a token request, OOB goes to its own authenticate request,
     * and WebAuthn goes to a primary authenticate request that carries only the login hint.
     */
    private fun startRequest(factor: PrimaryFactor, loginHint: String): StepHandler =
        when (factor) {
            is PrimaryFactor.Password ->
                TokenStepHandler(DirectAuthTokenRequest.Password(context, loginHint, factor.password), context)
            is PrimaryFactor.Oob ->
                OobStepHandler(DirectAuthOobAuthenticateRequest(context, loginHint, factor.channel), context)
            is PrimaryFactor.Otp ->
                TokenStepHandler(DirectAuthTokenRequest.Otp(context, loginHint, factor.passCode), context)
            // WebAuthn is matched by value rather than by type, and its request takes nothing from
            // the factor.
            PrimaryFactor.WebAuthn ->
                PrimaryAuthenticateStepHandler(DirectAuthPrimaryAuthenticateRequest(context, loginHint), context)
        }

    override suspend fun start(loginHint: String, primaryFactor: PrimaryFactor): DirectAuthenticationState {
        val result = try {
            startRequest(primaryFactor, loginHint).process()
        } catch (e: Throwable) {
            // Cancellation becomes the Canceled state instead of propagating; any other exception
            // becomes an InternalError tagged "exception" that keeps its message and cause.
            when (e) {
                is CancellationException -> {
                    DirectAuthenticationState.Canceled
                }
                else -> {
                    DirectAuthenticationError.InternalError("exception", e.message, e)
                }
            }
        }

        // Publishing before returning means collectors of authenticationState see the same value
        // the caller receives.
        context.authenticationStateFlow.value = result
        return result
    }

    /**
     * Only the published state changes; the context and its settings stay as built.
     */
    override fun reset(): DirectAuthenticationState {
        context.authenticationStateFlow.value = DirectAuthenticationState.Idle
        return DirectAuthenticationState.Idle
    }
}
