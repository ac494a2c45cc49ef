/*
 * Stand-in for the HTTP layer of the maker's auth foundation library, which this project may not
 * use: a form request, its reply, and an executor that sends it for real with Ktor.
 */
package com.okta.authfoundation.api.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.parameters

public interface ApiFormRequest {
    public val url: String
    public val headers: Map<String, String>
    public val formParameters: Map<String, String>
}

public class ApiResponse(
    public val statusCode: Int,
    public val contentType: String?,
    public val body: ByteArray?,
)

public interface ApiExecutor {
    /**
     * Sends the request; a transport failure comes back as a failed Result.
     */
    public suspend fun execute(request: ApiFormRequest): Result<ApiResponse>
}

/**
 * POSTs the form with Ktor's OkHttp engine. The client is made on first use, so that building a
 * flow with another executor never creates one.
 */
public class KtorHttpExecutor : ApiExecutor {
    private val client by lazy { HttpClient(OkHttp) }

    override suspend fun execute(request: ApiFormRequest): Result<ApiResponse> = runCatching {
        val formParameters = parameters { request.formParameters.forEach { (name, value) -> append(name, value) } }
        val response = client.submitForm(request.url, formParameters) {
            request.headers.forEach { (name, value) -> header(name, value) }
        }
        ApiResponse(response.status.value, response.headers[HttpHeaders.ContentType], response.readRawBytes())
    }
}
