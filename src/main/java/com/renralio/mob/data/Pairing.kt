/*
 * Checks a device name, then pairs this device with a server by POSTing the invite and trimmed
 * name to the link's origin. The reply's status becomes a readable PairException message, and on
 * success the identifiers it returns are checked against the link. Unpairing sends a DELETE with a
 * bearer token to the same path and reduces the outcome to an UnpairResult. Both network calls run
 * on the IO dispatcher and use a copy of the caller's client that does not follow redirects.
 */
package com.renralio.mob.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

fun deviceNameError(name: String): String? {
    val value = name.trim()
    if (value.isEmpty()) return "Enter a name for this device"
    // The limit counts UTF-8 bytes rather than characters, so 50 characters of three bytes each
    // (150 bytes) are rejected.
    if (value.toByteArray(Charsets.UTF_8).size > 128) return "The name is too long"
    if (value.any { it.isISOControl() }) return "The name must not contain control characters"
    return null
}

suspend fun pair(link: PairLink, name: String, client: OkHttpClient): PairResult =
    withContext(Dispatchers.IO) {
        // Validation runs before any client or request is built, so a bad name never reaches the
        // network.
        deviceNameError(name)?.let { throw PairException(it) }
        // Redirects are not followed, so the POST (with the invite and device name) is never
        // replayed to another host.
        val pairClient = client.newBuilder().followRedirects(false).followSslRedirects(false).build()
        // The name is trimmed here as well, so the server receives the exact value that was
        // validated.
        val bodyText = ApiClient.gson.toJson(PairRequest(link.invite, name.trim()))
        val request = Request.Builder()
            .url("${link.origin}/pair")
            .post(bodyText.toRequestBody("application/json".toMediaType()))
            .build()
        pairClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // The error body is parsed before the status check, and a parse failure becomes null,
            // so the messages below fall back to fixed text.
            val error = runCatching { ApiClient.gson.fromJson(body, ErrorBody::class.java) }.getOrNull()
            if (response.code != 201) {
                throw PairException(
                    when (response.code) {
                        401 -> "This invite is invalid, expired or already used. Run mobd link on the office computer again."
                        // The error code separates a closed pairing from a server that has no
                        // pairing endpoint at all.
                        404 -> if (error?.code == "pairing_closed")
                            "This invite is invalid, expired or already used. Run mobd link on the office computer again."
                        else
                            "This mobd does not support pairing. Update mobd on the office computer."
                        // A body error such as "too long" becomes "...device name: too long".
                        // Without one, the suffix is empty.
                        400 -> "The office computer rejected the device name${error?.error?.let { ": $it" }.orEmpty()}"
                        503 -> "The office computer could not store the pairing. Check mobd on the office computer and try again."
                        in 300..399 -> "The office computer answered with a redirect. Use the link exactly as mobd link printed it."
                        else -> error?.error ?: "HTTP ${response.code}"
                    },
                )
            }
            val parsed = runCatching { ApiClient.gson.fromJson(body, PairResponse::class.java) }.getOrNull()
            // Blank fields count as missing, so an empty token cannot produce a PairResult.
            val serverId = parsed?.serverId?.takeIf(String::isNotBlank)
            val clientId = parsed?.clientId?.takeIf(String::isNotBlank)
            val token = parsed?.token?.takeIf(String::isNotBlank)
            if (serverId == null || clientId == null || token == null) {
                throw PairException("The office computer sent an unexpected answer")
            }
            // The answer must come from the server the link names.
            if (serverId != link.serverId) {
                throw PairException(
                    "The office computer answered with a different server ID than the link. Run mobd link again on the right computer.",
                )
            }
            PairResult(
                serverId = serverId,
                clientId = clientId,
                token = token,
            )
        }
    }

fun unpairResult(code: Int): UnpairResult = when (code) {
    in 200..299, 401, 404 -> UnpairResult.Removed
    405 -> UnpairResult.Unsupported
    else -> UnpairResult.Failed
}

/** Best-effort removal of this device from the server; any error yields [UnpairResult.Failed]. */
suspend fun unpair(origin: String, token: String, client: OkHttpClient): UnpairResult =
    withContext(Dispatchers.IO) {
        val unpairClient = client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url("${origin.trimEnd('/')}/pair")
            .delete()
            .header("Authorization", "Bearer $token")
            .build()
        // Exceptions from the network or the timeout are caught here and map to Failed.
        runCatching {
            unpairClient.newCall(request).execute().use { response -> unpairResult(response.code) }
        }.getOrDefault(UnpairResult.Failed)
    }
