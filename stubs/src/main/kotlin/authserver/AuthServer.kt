/*
 * Stand-in for the authorization server, a sign-in service that can't be had here: a plain HTTPS
 * server on localhost that answers the direct authentication endpoints for the users in a text file
 * (stubs/users.txt) and one client id. Codes "sent" by SMS or voice are printed here.
 * Usage: authserver.AuthServerKt <port> <PKCS12 keystore> <keystore password> <users file> <client id>
 */
package authserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val OOB = "urn:okta:params:oauth:grant-type:oob"
private const val OTP = "urn:okta:params:oauth:grant-type:otp"
private const val WEBAUTHN = "urn:okta:params:oauth:grant-type:webauthn"
private const val OOB_MFA = "http://auth0.com/oauth/grant-type/mfa-oob"
private const val OTP_MFA = "http://auth0.com/oauth/grant-type/mfa-otp"
private const val WEBAUTHN_MFA = "urn:okta:params:oauth:grant-type:mfa-webauthn"

private typealias Reply = Pair<Int, JsonObject>

class User(val login: String, val password: String, val otp: String, val secondFactor: Boolean, val numberChallenge: Boolean)

private class OobGrant(val user: User, val channel: String, val bindingCode: String?, val mfaToken: String?, var polls: Int = 0)

class AuthServer(private val users: Map<String, User>, private val clientId: String) {
    private val random = SecureRandom()
    private val oobGrants = ConcurrentHashMap<String, OobGrant>()
    private val mfaTokens = ConcurrentHashMap<String, User>()
    private val webAuthnChallenges = ConcurrentHashMap<String, User>()

    fun handle(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val (status, body) = when {
            form["client_id"] != clientId -> oauthError("invalid_client", status = 401)
            else -> when (exchange.requestURI.path.substringAfterLast("/v1/")) {
                "oob-authenticate" -> oobAuthenticate(form)
                "primary-authenticate" -> users[form["login_hint"]]?.let { user -> 200 to buildJsonObject { putWebAuthn(user) } } ?: unknownUser()
                "challenge" -> challenge(form)
                "token" -> token(form)
                else -> oauthError("invalid_request", status = 404)
            }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun oobAuthenticate(form: Map<String, String>): Reply {
        val user = users[form["login_hint"]] ?: return unknownUser()
        val channel = form["channel_hint"]?.takeIf { it in setOf("push", "sms", "voice") } ?: return oauthError("invalid_request")
        return 200 to buildJsonObject { putOob(user, channel, mfaToken = null) }
    }

    private fun challenge(form: Map<String, String>): Reply {
        val mfaToken = form["mfa_token"]
        val user = mfaToken?.let { mfaTokens[it] } ?: return oauthError("invalid_grant")
        val type = form["challenge_types_supported"].orEmpty().split(' ').firstOrNull { it in setOf(OOB_MFA, OTP_MFA, WEBAUTHN_MFA) }
            ?: return oauthError("invalid_request")
        return 200 to buildJsonObject {
            if (type == WEBAUTHN_MFA) {
                putWebAuthn(user)
            } else {
                put("challenge_type", type)
                if (type == OOB_MFA) putOob(user, "push", mfaToken)
            }
        }
    }

    private fun token(form: Map<String, String>): Reply {
        val grantType = form["grant_type"]
        val mfaToken = form["mfa_token"]
        val mfaUser = mfaToken?.let { mfaTokens[it] }
        val user = when (grantType) {
            "password" -> users[form["username"]]?.takeIf { it.password == form["password"] }
            OTP -> users[form["login_hint"]]?.takeIf { it.otp == form["otp"] }
            OTP_MFA -> mfaUser?.takeIf { it.otp == form["otp"] }
            WEBAUTHN, WEBAUTHN_MFA -> webAuthnUser(form)?.takeIf { grantType == WEBAUTHN || it == mfaUser }
            OOB, OOB_MFA -> {
                val oobCode = form["oob_code"].orEmpty()
                val grant = oobGrants[oobCode]?.takeIf { it.mfaToken == mfaToken && (mfaToken == null || mfaUser != null) }
                    ?: return oauthError("invalid_grant")
                // A push is approved on the user's device after the first poll.
                if (grant.channel == "push" && grant.polls++ == 0) return oauthError("authorization_pending")
                if (grant.channel != "push" && form["binding_code"] != grant.bindingCode) return oauthError("invalid_grant")
                oobGrants.remove(oobCode)
                grant.user
            }
            else -> return oauthError("unsupported_grant_type")
        } ?: return oauthError("invalid_grant")
        if (mfaToken == null && user.secondFactor) {
            val token = randomToken()
            mfaTokens[token] = user
            return oauthError("mfa_required", mfaToken = token)
        }
        mfaToken?.let(mfaTokens::remove)
        return 200 to buildJsonObject {
            put("token_type", "Bearer")
            put("expires_in", 3600)
            put("access_token", randomToken())
            put("scope", form["scope"])
            put("refresh_token", randomToken())
        }
    }

    // Only the challenge echoed in the client data selects the user here; the authenticator data
    // and signature are never checked, whereas a WebAuthn relying party verifies the signature
    // with the credential's registered public key before accepting an assertion.
    private fun webAuthnUser(form: Map<String, String>): User? = runCatching {
        val clientData = Json.parseToJsonElement(Base64.getUrlDecoder().decode(form["client_data_json"]).decodeToString()).jsonObject
        webAuthnChallenges.remove(clientData.getValue("challenge").jsonPrimitive.content)
    }.getOrNull()

    private fun JsonObjectBuilder.putOob(user: User, channel: String, mfaToken: String?) {
        val oobCode = randomToken()
        val transfer = channel == "push" && user.numberChallenge
        val bindingCode = if (channel != "push") digits(6) else if (transfer) digits(2) else null
        oobGrants[oobCode] = OobGrant(user, channel, bindingCode, mfaToken)
        println(if (channel == "push") "Push to ${user.login}" + (bindingCode?.let { ", number $it" } ?: "") else "Sent $bindingCode to ${user.login} by $channel")
        put("oob_code", oobCode)
        put("expires_in", 300)
        put("interval", 1)
        put("channel", channel)
        put("binding_method", if (transfer) "transfer" else if (channel == "push") "none" else "prompt")
        if (transfer) put("binding_code", bindingCode)
    }

    private fun JsonObjectBuilder.putWebAuthn(user: User) {
        val challenge = randomToken()
        webAuthnChallenges[challenge] = user
        putJsonObject("publicKey") {
            put("challenge", challenge)
            put("rpId", "localhost")
            put("timeout", 60000)
            put("userVerification", "preferred")
        }
    }

    private fun unknownUser(): Reply = 400 to buildJsonObject {
        put("errorCode", "user_not_found")
        put("errorSummary", "Unknown login")
        putJsonArray("errorCauses") { addJsonObject { put("errorSummary", "No user has this login hint") } }
    }

    private fun oauthError(error: String, status: Int = 400, mfaToken: String? = null): Reply = status to buildJsonObject {
        put("error", error)
        mfaToken?.let { put("mfa_token", it) }
    }

    private fun randomToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun digits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }
}

fun main(args: Array<String>) {
    val (port, keyStorePath, keyStorePassword, usersPath, clientId) = args
    // A line: login, password, one-time code, "mfa" or "none", "transfer" (number challenge) or "none".
    val users = File(usersPath).readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.map { line ->
        val (login, password, otp, secondFactor, push) = line.split(Regex("\\s+"))
        User(login, password, otp, secondFactor == "mfa", push == "transfer")
    }.associateBy { it.login }
    val keyStore = KeyStore.getInstance("PKCS12").apply { File(keyStorePath).inputStream().use { load(it, keyStorePassword.toCharArray()) } }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, keyStorePassword.toCharArray()) }
    val server = HttpsServer.create(InetSocketAddress("localhost", port.toInt()), 0)
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
    server.createContext("/", AuthServer(users, clientId)::handle)
    server.start()
    println("Listening on https://localhost:$port for client $clientId")
}
