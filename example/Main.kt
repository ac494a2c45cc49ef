/*
 * The README's example: signs in with one factor and prints each state until the sign-in ends.
 * Usage: MainKt <issuer URL> <client id> <login hint> <password|otp|push|sms|voice> [password or code]
 */
import com.okta.directauth.DirectAuthenticationFlowBuilder
import com.okta.directauth.model.DirectAuthContinuation
import com.okta.directauth.model.DirectAuthenticationState
import com.okta.directauth.model.OobChannel
import com.okta.directauth.model.PrimaryFactor
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    // Destructuring reads args[0] to args[3], so fewer than four arguments throws here; password
    // and otp also read args[4].
    val (issuerUrl, clientId, loginHint, factor) = args
    // Any other factor name goes to OobChannel.fromString, which throws unless it is push, sms or
    // voice.
    val primaryFactor = when (factor) {
        "password" -> PrimaryFactor.Password(args[4])
        "otp" -> PrimaryFactor.Otp(args[4])
        else -> PrimaryFactor.Oob(OobChannel.fromString(factor))
    }
    // getOrThrow ends the program with the builder's exception when create returns a failure.
    val flow = DirectAuthenticationFlowBuilder.create(issuerUrl, clientId, listOf("openid", "profile")).getOrThrow()
    runBlocking {
        var state = flow.start(loginHint, primaryFactor)
        while (true) {
            println(state::class.simpleName + ": " + state)
            // Each branch runs one step and returns the next state. Any state without a branch,
            // such as Authenticated, an error or a WebAuthn continuation, breaks the loop.
            state = when (state) {
                is DirectAuthenticationState.MfaRequired -> state.challenge()
                is DirectAuthContinuation.OobPending -> state.proceed()
                is DirectAuthContinuation.Transfer -> {
                    println("Pick ${state.bindingContext.userCode} on your device")
                    state.proceed()
                }
                is DirectAuthContinuation.Prompt -> {
                    print("Code: ")
                    state.proceed(readln().trim())
                }
                else -> break
            }
        }
    }
    // The exit code comes from the published state: 0 only when the last step published
    // Authenticated.
    exitProcess(if (flow.authenticationState.value is DirectAuthenticationState.Authenticated) 0 else 1)
}
