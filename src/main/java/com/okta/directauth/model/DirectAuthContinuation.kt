package com.okta.directauth.model

import com.okta.authfoundation.ChallengeGrantType
import com.okta.directauth.api.WebAuthnCeremonyHandler
import com.okta.directauth.http.DirectAuthTokenRequest
import com.okta.directauth.http.handlers.TokenStepHandler
import com.okta.directauth.http.model.WebAuthnChallengeResponse
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * A step that waits on the user; its proceed sends the token request that finishes it. With an
 * [MfaContext] it finishes a second factor through the MFA grants.
 */
public sealed class DirectAuthContinuation : DirectAuthenticationState() {
    /**
     * Waits for the user to approve a push.
     */
    public class OobPending internal constructor(
        public val bindingContext: BindingContext,
        internal val directAuthenticationContext: DirectAuthenticationContext,
        public val mfaContext: MfaContext? = null,
    ) : DirectAuthContinuation() {
        public suspend fun proceed(): DirectAuthenticationState = pollOob(bindingContext, directAuthenticationContext, mfaContext)
    }

    /**
     * Waits for the user to approve a push with the binding code in [BindingContext.userCode].
     */
    public class Transfer internal constructor(
        public val bindingContext: BindingContext,
        internal val directAuthenticationContext: DirectAuthenticationContext,
        public val mfaContext: MfaContext? = null,
    ) : DirectAuthContinuation() {
        public suspend fun proceed(): DirectAuthenticationState = pollOob(bindingContext, directAuthenticationContext, mfaContext)
    }

    /**
     * Waits for the code that the user was sent or reads from an authenticator app.
     */
    public class Prompt internal constructor(
        public val bindingContext: BindingContext,
        internal val directAuthenticationContext: DirectAuthenticationContext,
        public val mfaContext: MfaContext? = null,
    ) : DirectAuthContinuation() {
        public suspend fun proceed(code: String): DirectAuthenticationState = directAuthenticationContext.publish {
            val context = directAuthenticationContext
            val request = if (bindingContext.challengeGrantType == ChallengeGrantType.OtpMfa) {
                DirectAuthTokenRequest.OtpMfa(context, requireNotNull(mfaContext).mfaToken, code)
            } else {
                oobTokenRequest(bindingContext, context, mfaContext, bindingCode = code)
            }
            TokenStepHandler(request, context).process()
        }
    }

    /**
     * Waits for a passkey assertion of the challenge in [credential].
     */
    public class WebAuthn internal constructor(
        internal val credential: WebAuthnChallengeResponse,
        internal val directAuthenticationContext: DirectAuthenticationContext,
        public val mfaContext: MfaContext? = null,
    ) : DirectAuthContinuation() {
        /**
         * Hands the challenge to [handler] and sends its assertion; a failed assertion is an
         * InternalError.
         */
        public suspend fun proceed(handler: WebAuthnCeremonyHandler): DirectAuthenticationState = directAuthenticationContext.publish {
            val context = directAuthenticationContext
            val assertion = handler.performAssertion(context.json.encodeToString(credential.publicKey)).getOrThrow()
            val request = mfaContext?.let { DirectAuthTokenRequest.WebAuthnMfa(context, it.mfaToken, assertion) }
                ?: DirectAuthTokenRequest.WebAuthn(context, assertion)
            TokenStepHandler(request, context).process()
        }
    }
}

private fun oobTokenRequest(
    bindingContext: BindingContext,
    context: DirectAuthenticationContext,
    mfaContext: MfaContext?,
    bindingCode: String? = null,
): DirectAuthTokenRequest {
    val oobCode = requireNotNull(bindingContext.oobCode) { "No oob_code to finish the out-of-band factor" }
    return mfaContext?.let { DirectAuthTokenRequest.OobMfa(context, it.mfaToken, oobCode, bindingCode) }
        ?: DirectAuthTokenRequest.Oob(context, oobCode, bindingCode)
}

/**
 * Polls the token endpoint every interval seconds (5 when the reply gave none) while the answer is
 * AuthorizationPending and expiresIn has not run out on the context's clock.
 */
private suspend fun pollOob(
    bindingContext: BindingContext,
    context: DirectAuthenticationContext,
    mfaContext: MfaContext?,
): DirectAuthenticationState = context.publish {
    val request = oobTokenRequest(bindingContext, context, mfaContext)
    val deadline = bindingContext.expiresIn?.let { context.clock.currentTimeEpochSecond() + it }
    var state = TokenStepHandler(request, context).process()
    while (state is DirectAuthenticationState.AuthorizationPending &&
        (deadline == null || context.clock.currentTimeEpochSecond() < deadline)
    ) {
        delay((bindingContext.interval ?: 5).seconds)
        state = TokenStepHandler(request, context).process()
    }
    state
}
