/*
 * Lists open-source credits in three groups: the app itself, its direct libraries, and components
 * bundled inside WebRTC. Each entry pairs a name, a license and a project address. Only the first
 * two groups point at a raw resource holding the full license text.
 */
package com.renralio.mob.ui.settings

import com.renralio.mob.R

object Acknowledgements {
    /**
     * The app's own credit is kept apart from the library lists.
     */
    val app = Acknowledgement("Mob for Android", "MIT", "https://code.example/mob-android", R.raw.license_mob)

    /**
     * Several Apache 2.0 entries share one raw license resource rather than each having its own.
     */
    val libraries = listOf(
        Acknowledgement("tus-java-client", "MIT", "https://github.com/tus/tus-java-client", R.raw.license_tus),
        Acknowledgement("WebRTC (libwebrtc, io.github.webrtc-sdk:android)", "BSD 3-Clause", "https://github.com/webrtc-sdk/webrtc", R.raw.license_webrtc),
        Acknowledgement("AndroidX and Jetpack Compose", "Apache 2.0", "https://developer.android.com/jetpack/androidx", R.raw.license_apache2),
        Acknowledgement("Kotlin coroutines", "Apache 2.0", "https://github.com/Kotlin/kotlinx.coroutines", R.raw.license_apache2),
        Acknowledgement("OkHttp", "Apache 2.0", "https://square.github.io/okhttp/", R.raw.license_apache2),
        Acknowledgement("Retrofit", "Apache 2.0", "https://square.github.io/retrofit/", R.raw.license_apache2),
        Acknowledgement("Gson", "Apache 2.0", "https://github.com/google/gson", R.raw.license_apache2),
        Acknowledgement("ZXing and ZXing Android Embedded", "Apache 2.0", "https://github.com/journeyapps/zxing-android-embedded", R.raw.license_apache2),
    )

    /**
     * These entries pass no text, so text stays null and only the name, license and address are
     * available. A license string may combine several terms.
     */
    val inWebRtc = listOf(
        Acknowledgement("BoringSSL", "Apache 2.0; older parts OpenSSL and ISC", "https://boringssl.googlesource.com/boringssl"),
        Acknowledgement("Abseil", "Apache 2.0", "https://github.com/abseil/abseil-cpp"),
        Acknowledgement("dav1d", "BSD 2-Clause", "https://code.videolan.org/videolan/dav1d"),
        Acknowledgement("libaom", "BSD 2-Clause, AOM Patent License 1.0", "https://aomedia.googlesource.com/aom"),
        Acknowledgement("libsrtp", "BSD 3-Clause", "https://github.com/cisco/libsrtp"),
        Acknowledgement("libvpx", "BSD 3-Clause", "https://chromium.googlesource.com/webm/libvpx"),
        Acknowledgement("libyuv", "BSD 3-Clause", "https://chromium.googlesource.com/libyuv/libyuv"),
        Acknowledgement("Opus", "BSD 3-Clause", "https://opus-codec.org"),
    )
}
