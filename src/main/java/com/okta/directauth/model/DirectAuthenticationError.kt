package com.okta.directauth.model

import io.ktor.http.HttpStatusCode

/**
 * A step that failed; every failure of the flow comes back as one of these.
 */
public sealed class DirectAuthenticationError : DirectAuthenticationState() {
    public data class InternalError(
        val errorCode: String,
        val errorDescription: String?,
        val cause: Throwable?,
    ) : DirectAuthenticationError()

    public sealed class HttpError : DirectAuthenticationError() {
        public abstract val statusCode: HttpStatusCode

        /**
         * An OAuth2 error body; [errorCode] is a DirectAuthenticationErrorCode's code.
         */
        public data class Oauth2Error(
            val errorCode: String,
            override val statusCode: HttpStatusCode,
            val description: String?,
        ) : HttpError()

        /**
         * The API's own error body; [errorCauses] holds each cause's summary.
         */
        public data class ApiError(
            val errorCode: String,
            val errorSummary: String,
            val errorLink: String?,
            val errorId: String?,
            val errorCauses: List<String>?,
            override val statusCode: HttpStatusCode,
        ) : HttpError()
    }
}
