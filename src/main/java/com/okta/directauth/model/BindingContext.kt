package com.okta.directauth.model

import com.okta.authfoundation.ChallengeGrantType

/**
 * What an out-of-band or challenge reply says about the next step; [userCode] is the binding code
 * to show for TRANSFER, and [challengeGrantType] is set when the reply answered a challenge.
 */
public data class BindingContext(
    val oobCode: String? = null,
    val expiresIn: Int? = null,
    val interval: Int? = null,
    val channel: OobChannel? = null,
    val bindingMethod: BindingMethod,
    val userCode: String? = null,
    val challengeGrantType: ChallengeGrantType? = null,
)
