/*
 * Shared fixtures for the flow tests: a scripted executor, helpers that build canned server
 * replies, and a flow pointed at a fixed issuer.
 */
package com.okta.directauth

import com.okta.authfoundation.api.http.ApiExecutor
import com.okta.authfoundation.api.http.ApiFormRequest
import com.okta.authfoundation.api.http.ApiResponse
import com.okta.directauth.api.DirectAuthenticationFlow
import java.io.IOException

/**
 * Answers each request with the next queued reply, as the server would, and records the requests. A
 * null reply is a transport failure.
 */
class TestApiExecutor(vararg replies: ApiResponse?) : ApiExecutor {
    /**
     * Each request is recorded before its reply is taken, so tests can read them by index in send
     * order.
     */
    val requests = mutableListOf<ApiFormRequest>()
    private val replies = ArrayDeque(replies.toList())

    override suspend fun execute(request: ApiFormRequest): Result<ApiResponse> {
        requests += request
        // ArrayDeque.removeFirst throws NoSuchElementException on an empty queue, so a flow that
        // sends more requests than there are queued replies throws here.
        return replies.removeFirst()?.let { Result.success(it) } ?: Result.failure(IOException("no route"))
    }

    fun form(index: Int): Map<String, String> = requests[index].formParameters
}

fun reply(statusCode: Int, body: String, contentType: String? = "application/json; charset=UTF-8"): ApiResponse =
    ApiResponse(statusCode, contentType, body.encodeToByteArray())

/**
 * extra is spliced raw after the error field and must begin with a comma; every such error has
 * status 400.
 */
fun oauth2Error(error: String, extra: String = ""): ApiResponse = reply(400, """{"error":"$error"$extra}""")

val tokens = reply(200, """{"token_type":"Bearer","expires_in":3600,"access_token":"access","scope":"openid","refresh_token":"refresh"}""")

const val ISSUER = "https://example.test"

/**
 * settings runs after apiExecutor is set, so it can change other builder fields such as the clock;
 * getOrThrow turns a builder failure into an exception.
 */
fun flowWith(executor: ApiExecutor, settings: DirectAuthenticationFlowBuilder.() -> Unit = {}): DirectAuthenticationFlow =
    DirectAuthenticationFlowBuilder.create(ISSUER, "client", listOf("openid", "profile")) {
        apiExecutor = executor
        settings()
    }.getOrThrow()
