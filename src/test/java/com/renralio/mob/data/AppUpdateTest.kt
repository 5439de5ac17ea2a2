/*
 * Tests how AppUpdate picks an update from a JSON release list, and how its check publishes the
 * result. The first test builds entries as strings, passes them to newer with an installed version
 * code and a device SDK level, and expects the single release that passes every filter. The second
 * test serves a manifest locally and points the mob.updates system property at it, then reads
 * AppUpdate.available. The property and AppUpdate.state hold process-wide state, so both are
 * cleared afterward.
 */
package com.renralio.mob.data

import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * Leaves out min_sdk when it is null and writes a null url as JSON null, so entry("1.7.0", 47,
     * url = null) ends in "download":{"url":null}.
     */
    private fun entry(version: String, code: Long, minSdk: Int? = null, url: String? = "https://updates.example/android/v$version/mob-android_$version.apk") =
        """{"version":"$version","version_code":$code${minSdk?.let { ",\"min_sdk\":$it" }.orEmpty()},"download":{"url":${url?.let { "\"$it\"" }}}}"""

    @Test fun offersOnlyANewerPlainReleaseAtItsOwnPath() {
        val json = "[" + listOf(
            entry("1.2.3", 41, 24),
            entry("1.3.0", 43),
            entry("1.4.0", 44, minSdk = 30),                       // above the device's floor
            entry("1.5.0-rc", 45),                                 // not x.y.z
            entry("1.6.0", 46, url = "https://updates.example/android/v1.5.0/mob-android_1.6.0.apk"),
            entry("1.7.0", 47, url = null),
        ).joinToString(",") + "]"
        // 1.2.3 (code 41, min SDK 24) also qualifies, but 1.3.0 has the higher code; the later
        // entries fail the SDK, version format, download path and url rules.
        assertEquals("1.3.0", AppUpdate.newer(json, installed = 40, sdk = 26)?.version)
        // The best candidate's code 43 equals the installed code, so nothing counts as newer.
        assertNull(AppUpdate.newer(json, installed = 43, sdk = 26))
        // Unparseable input yields null rather than an exception.
        assertNull(AppUpdate.newer("not json", installed = 1, sdk = 26))
    }

    @Test fun theCheckOffersTheManifestsNewerBuild() {
        val releases = updates.Releases.start(0, Path.of("stubs/updates/releases.json"))
        System.setProperty("mob.updates", releases.manifestUrl())
        try {
            runBlocking { AppUpdate.check(RuntimeEnvironment.getApplication(), force = true) }
            assertEquals("0.2.0", AppUpdate.available.value?.version)
        } finally {
            System.clearProperty("mob.updates")
            AppUpdate.state.value = null
            releases.stop()
        }
    }
}
