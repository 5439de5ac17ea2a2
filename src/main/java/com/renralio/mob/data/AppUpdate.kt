/*
 * Checks a remote release manifest for a build newer than the installed one and publishes the pick
 * through a state flow. check throttles on a timestamp, reads the installed version code, and
 * fetches the manifest on the IO dispatcher. It then hands the body to newer, whose result,
 * possibly null, replaces state.value. checkedAt is mutable state shared across calls, and a
 * failed fetch zeroes it so the next call goes through.
 */
package com.renralio.mob.data

import android.content.Context
import android.os.Build
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * In-app update check: surfaces a *newer available* build of this app.
 *
 * Discovery fetches the unauthenticated manifest ([MANIFEST]) and compares
 * `version_code`, rate-limited to once per 6h; a failed fetch is never cached
 * so the next opportunity retries. A release is only offered when its
 * `download.url` is the fixed APK path for exactly that version.
 */
object AppUpdate {

    /** Unauthenticated release manifest. */
    const val MANIFEST = "https://updates.example/android/releases.json"
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, compared against now minus checkedAt.
     */
    private const val INTERVAL_MS = 6 * 60 * 60 * 1000L

    /**
     * Gson-mapped manifest entry; newer treats a null minSdk as 0, and a null download or url as
     * an empty string, which never matches the expected path.
     */
    data class Release(
        val version: String,
        @SerializedName("version_code") val versionCode: Long,
        @SerializedName("min_sdk") val minSdk: Int? = null,
        val download: Download?,
    ) {
        data class Download(val url: String?)
    }

    /**
     * Starts null, so nothing is offered until a fetch succeeds; each successful fetch overwrites
     * it, with null when no entry qualifies, clearing an earlier offer.
     */
    internal val state = MutableStateFlow<Release?>(null)
    /** A strictly-newer release, or null. */
    val available: StateFlow<Release?> = state

    // Pure: decide whether the manifest JSON holds an APK worth offering over
    // the installed build. Unparseable JSON yields null. Gated four ways (all
    // must hold):
    //  - code strictly newer than installed
    //  - within the device's API floor (a missing floor counts as 0)
    //  - version is numeric x.y.z (a hostile manifest can't smuggle a
    //    pre-release label into a banner)
    //  - download URL is the APK path for EXACTLY this version
    // Among the survivors, the highest version_code wins.
    fun newer(json: String, installed: Long, sdk: Int): Release? =
        runCatching { ApiClient.gson.fromJson(json, Array<Release>::class.java)?.toList() }
            .getOrNull().orEmpty()
            .filter { r ->
                val url = r.download?.url.orEmpty()
                // For installed 40 and sdk 26, an entry with version_code 41, min_sdk 24 and
                // version 1.2.3 passes only if its url is exactly the v1.2.3/mob-android_1.2.3.apk
                // path; version 1.2.3-rc fails because matches requires the whole string to fit.
                r.versionCode > installed
                    && (r.minSdk ?: 0) <= sdk
                    && r.version.matches(Regex("""\d+\.\d+\.\d+"""))
                    && url == "https://updates.example/android/v${r.version}/mob-android_${r.version}.apk"
            }
            .maxByOrNull { it.versionCode }

    // Timestamp of the last *successful* check (a failure resets it below).
    private var checkedAt = 0L

    // Skips the fetch when the last check is younger than INTERVAL_MS, unless forced.
    @Suppress("DEPRECATION")
    suspend fun check(context: Context, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // The stamp is written before the network call, so an overlapping call inside the interval
        // returns early instead of fetching twice.
        if (!force && now - checkedAt < INTERVAL_MS) return
        checkedAt = now

        // longVersionCode exists only from API 28; older devices fall back to the int versionCode,
        // which is why deprecation is suppressed.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val installed =
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

        // A non-2xx status, an unfollowed 30x and any thrown error all come out of this block as
        // null.
        val body = withContext(Dispatchers.IO) {
            runCatching {
                // Redirect-free client: the manifest URL is fixed, and any 30x
                // must not carry the check elsewhere.
                // The mob.updates setting points the check at another manifest, such as a test
                // server on this machine.
                http.newCall(Request.Builder().url(System.getProperty("mob.updates") ?: MANIFEST).build()).execute()
                    .use { if (it.isSuccessful) it.body?.string() else null }
            }.getOrNull()
        }
        if (body == null) { checkedAt = 0; return }   // failed → retry next time

        state.value = newer(body, installed, Build.VERSION.SDK_INT)
    }

    // Plain client for the manifest fetch, no auth. No redirects: the fixed
    // manifest URL has no legitimate redirect, so a 30x here is treated as a
    // hard fail.
    private val http by lazy {
        // callTimeout caps the whole call, body read included, at 15 seconds.
        OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
    }
}
