package com.okta.directauth.model

import com.okta.authfoundation.GrantType
import com.okta.authfoundation.api.http.ApiExecutor
import com.okta.authfoundation.api.log.AuthFoundationLogger
import com.okta.authfoundation.client.OidcClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

/**
 * The builder's settings for one flow, and the state that the flow publishes.
 */
internal class DirectAuthenticationContext(
    val issuerUrl: String,
    val clientId: String,
    val scope: List<String>,
    val authorizationServerId: String,
    val clientSecret: String,
    val supportedGrantType: List<GrantType>,
    val acrValues: List<String>,
    val directAuthenticationIntent: DirectAuthenticationIntent,
    val apiExecutor: ApiExecutor,
    val logger: AuthFoundationLogger,
    val clock: OidcClock,
    val additionalParameter: Map<String, String>,
) {
    val authenticationStateFlow = MutableStateFlow<DirectAuthenticationState>(DirectAuthenticationState.Idle)

    val json = Json { ignoreUnknownKeys = true }
}

/**
 * Runs one step after start and publishes its result as start does: cancellation becomes Canceled
 * and any other exception an InternalError tagged "exception".
 */
internal suspend fun DirectAuthenticationContext.publish(step: suspend () -> DirectAuthenticationState): DirectAuthenticationState {
    val result = try {
        step()
    } catch (e: CancellationException) {
        DirectAuthenticationState.Canceled
    } catch (e: Throwable) {
        DirectAuthenticationError.InternalError("exception", e.message, e)
    }
    authenticationStateFlow.value = result
    return result
}
