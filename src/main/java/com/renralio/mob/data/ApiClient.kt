/*
 * Builds everything the app needs to talk to mobd from one normalized base address: the
 * authenticated OkHttp clients, the Retrofit service, URL helpers and a direct screen-image fetch.
 * Every URL helper and Retrofit resolve against baseUrl, so it must be initialized before the
 * clients that read this.baseUrl. streamClient is derived from okHttpClient, so it keeps the
 * AuthInterceptor and the connect timeout. screen() builds its request from screenUrl and turns
 * the reply into a Snapshot, into null for 304, or into an exception.
 */
package com.renralio.mob.data

import android.graphics.BitmapFactory
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// HTTP to mobd; the token is attached by AuthInterceptor.
class ApiClient(baseUrl: String, val token: String?) {

    val baseUrl: HttpUrl = normalize(baseUrl)

    // Plain client: 10 s to connect, 30 s read timeout.
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(AuthInterceptor(this.baseUrl, token))
        .build()

    // Streams endlessly: same thing without the read timeout.
    val streamClient: OkHttpClient = okHttpClient.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Retrofit calls go through okHttpClient, so they get the 30 s read timeout and the token,
     * never the unbounded stream client.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(this.baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val api: MobApi = retrofit.create(MobApi::class.java)

    /** URL for a path, resolved against the base. */
    fun url(path: String): String = baseUrl.resolve(path).toString()

    /** Where a stored artifact lives. */
    fun artifactUrl(id: String): String = baseUrl.resolve("artifacts/$id").toString()

    /** URL of a single screen image, optionally for one session. */
    fun screenUrl(maxWidth: Int, quality: Int, sessionId: String? = null): HttpUrl {
        val builder = baseUrl.newBuilder()
            .addPathSegment("screen")
            .addQueryParameter("maxWidth", maxWidth.toString())
            .addQueryParameter("quality", quality.toString())
        // Without a session the query holds only maxWidth and quality, e.g.
        // screen?maxWidth=800&quality=65.
        if (sessionId != null) {
            builder.addQueryParameter("sessionId", sessionId)
        }
        return builder.build()
    }

    /** Fetch one screen image; null when the server answers 304 for [etag]. */
    suspend fun screen(
        maxWidth: Int,
        quality: Int = 65,
        etag: String? = null,
        sessionId: String? = null,
    ): Snapshot? = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(screenUrl(maxWidth, quality, sessionId))
        // Sending the previous Snapshot's ETag lets mobd answer 304 when nothing changed, and the
        // caller keeps its old image.
        if (etag != null) {
            builder.header("If-None-Match", etag)
        }
        // use closes the response on every path, including the early null return and each throw.
        okHttpClient.newCall(builder.build()).execute().use { response ->
            if (response.code == 304) return@use null
            val body = response.body ?: throw IOException("Empty response")
            if (!response.isSuccessful) {
                // A "no_desktop" code becomes its own exception so callers can tell it apart from
                // other failures.
                val error = apiError(body.string(), response.code)
                if (error.code == "no_desktop") throw NoDesktopException()
                throw IOException(error.message)
            }
            // decodeStream yields null for bytes it cannot decode, which is turned into an
            // IOException here.
            val bitmap = BitmapFactory.decodeStream(body.byteStream())
                ?: throw IOException("Not an image")
            // A missing ETag becomes "", and asleep is true only when the header is exactly
            // "asleep".
            Snapshot(
                bitmap,
                response.header("ETag") ?: "",
                response.header("X-Mob-Desktop-State") == "asleep",
            )
        }
    }

    /** URL of the stream endpoint. */
    fun streamUrl(): String = baseUrl.newBuilder().addPathSegment("stream").build().toString()

    companion object {
        private const val PLACEHOLDER = "http://localhost/"

        val gson: Gson = Gson()

        /** Trim the configured address, add http:// when it has no scheme;
         *  fall back to localhost when it is empty or unparsable. */
        fun normalize(url: String): HttpUrl {
            val trimRight = url.trim().trimEnd('/')
            if (trimRight.isEmpty()) {
                return PLACEHOLDER.toHttpUrlOrNull()!!
            }
            val withScheme = if (trimRight.contains("://")) {
                trimRight
            } else {
                "http://$trimRight"
            }
            return "$withScheme/".toHttpUrlOrNull() ?: PLACEHOLDER.toHttpUrlOrNull()!!
        }
    }
}
