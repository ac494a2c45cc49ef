package com.okta.directauth.model

import com.okta.authfoundation.ChallengeGrantType
import com.okta.authfoundation.client.TokenInfo
import com.okta.directauth.http.DirectAuthChallengeRequest
import com.okta.directauth.http.handlers.ChallengeStepHandler

/**
 * Where a flow stands after a step.
 */
public sealed class DirectAuthenticationState {
    public object Idle : DirectAuthenticationState()

    public object Canceled : DirectAuthenticationState()

    public data class Authenticated(val token: TokenInfo) : DirectAuthenticationState()

    /**
     * The user has not yet approved an out-of-band factor; [timestamp] is the context clock's
     * epoch second when the server said so.
     */
    public data class AuthorizationPending(val timestamp: Long) : DirectAuthenticationState()

    /**
     * The first factor passed and a second one is required.
     */
    public class MfaRequired internal constructor(
        internal val context: DirectAuthenticationContext,
        public val mfaContext: MfaContext,
    ) : DirectAuthenticationState() {
        /**
         * Asks the server to challenge one of [challengeTypes] and returns the continuation for it.
         */
        public suspend fun challenge(
            challengeTypes: List<ChallengeGrantType> = mfaContext.grantTypes.filterIsInstance<ChallengeGrantType>(),
        ): DirectAuthenticationState = context.publish {
            ChallengeStepHandler(DirectAuthChallengeRequest(context, mfaContext.mfaToken, challengeTypes), context, mfaContext).process()
        }
    }
}
