package com.okta.directauth.model

import com.okta.authfoundation.GrantType

/**
 * The grant types a second factor may use and the token that ties it to the first.
 */
public data class MfaContext(val grantTypes: List<GrantType>, val mfaToken: String)
