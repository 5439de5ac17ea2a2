/*
 * Turns failed HTTP calls into exceptions and sorts and words throwables for the user. orThrow
 * converts an unsuccessful Retrofit Response into an IOException carrying mobd's "error" text.
 * isUnauthorized and isUnreachable separate token problems from network problems, and readable
 * picks a message in a fixed order of precedence.
 */
package com.renralio.mob.data

import java.io.IOException
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

// Shown when mobd answers 401.
const val NEEDS_PAIRING = "This device needs to be paired again"

/**
 * A 404 with body {"error":"no such session"} throws IOException("no such session"), and a
 * non-JSON body gives "HTTP 404".
 */
fun <T> Response<T>.orThrow(): Response<T> {
    if (!isSuccessful) {
        // mobd puts its message under "error".
        val body = errorBody()?.string().orEmpty()
        // runCatching absorbs both invalid JSON and a missing "error" key.
        val message = runCatching { JSONObject(body).getString("error") }
            .getOrNull() ?: "HTTP ${this.code()}"

        throw IOException(message)
    }
    return this
}

/** A 401 is about the token: the device needs pairing again. */
fun Throwable.isUnauthorized(): Boolean =
    (this is HttpStatusException && code == 401) ||
        (this is HttpException && code() == 401)

/** Did this fail on the way there rather than with an HTTP status? */
fun Throwable.isUnreachable(): Boolean =
    this is IOException && this !is HttpStatusException

/** A message fit for a human: mobd's own one wherever it is available. */
fun Throwable.readable(): String {
    if (this is HttpException) {
        // The 401 check comes before reading the body, so the pairing message always wins.
        if (code() == 401) return NEEDS_PAIRING
        // mobd's own sentence, not Retrofit's: "HTTP 501" says nothing.
        response()?.errorBody()?.string()?.let { text ->
            runCatching { JSONObject(text).getString("error") }.getOrNull()
        }?.let { return it }

        return "HTTP ${code()}"
    }
    // When the local network is blocked, a refused or timed-out connection is
    // the system denying Mob the network, not a pairing problem: point the
    // user at the Nearby devices permission.
    if (this is IOException && LocalNetwork.blocked.value &&
        (this is java.net.ConnectException || this is java.net.SocketTimeoutException)
    ) {
        return "Mob is not allowed to reach your local network. " +
            "Allow it in Android's settings: Mob \u2192 Permissions \u2192 Nearby devices."
    }
    // Reached only when the local-network hint did not apply.
    if (this is java.net.ConnectException ||
        this is java.net.UnknownHostException
    ) return "Cannot reach mobd"
    if (this is java.net.SocketTimeoutException) return "mobd did not answer in time"

    // When there is no message, the exception's class name is shown.
    return message ?: this::class.java.simpleName
}
