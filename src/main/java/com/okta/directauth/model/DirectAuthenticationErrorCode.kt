package com.okta.directauth.model

/**
 * The OAuth2 error codes that the endpoints send (RFC 6749 5.2, RFC 8628 3.5, mfa_required), and
 * UNKNOWN for any other.
 */
public enum class DirectAuthenticationErrorCode(public val code: String) {
    INVALID_REQUEST("invalid_request"),
    INVALID_CLIENT("invalid_client"),
    INVALID_GRANT("invalid_grant"),
    UNAUTHORIZED_CLIENT("unauthorized_client"),
    UNSUPPORTED_GRANT_TYPE("unsupported_grant_type"),
    INVALID_SCOPE("invalid_scope"),
    AUTHORIZATION_PENDING("authorization_pending"),
    SLOW_DOWN("slow_down"),
    ACCESS_DENIED("access_denied"),
    EXPIRED_TOKEN("expired_token"),
    MFA_REQUIRED("mfa_required"),
    UNKNOWN("unknown");

    public companion object {
        public fun fromString(code: String): DirectAuthenticationErrorCode = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
