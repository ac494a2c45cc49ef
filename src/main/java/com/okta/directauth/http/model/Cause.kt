/*
 * Wraps a single required errorSummary string for JSON decoding.
 */
package com.okta.directauth.http.model

import kotlinx.serialization.Serializable

@Serializable
internal class Cause(
    val errorSummary: String
)
