/*
 * Lists open-source credits in three groups: the app itself, its direct libraries, and components
 * bundled inside WebRTC. Each entry pairs a name, a license and a project address. Only the first
 * two groups point at a raw resource holding the full license text.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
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

/*
 * Shows a full-screen dialog listing open source acknowledgements, and swaps the list for an
 * entry's licence text in place. One nullable state, the selected entry, decides the app bar
 * title, whether the list or the licence is shown, and what back does. The app and native library
 * rows set that state. The WebRTC rows skip it and open their URL through the URI handler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AcknowledgementsDialog(onDismiss: () -> Unit) {
    // Null means the list is shown; otherwise it holds the entry whose licence is on screen. It is
    // remembered only while the dialog is composed, so reopening starts at the list.
    var open by remember { mutableStateOf<Acknowledgement?>(null) }
    val uriHandler = LocalUriHandler.current
    // Back closes an open licence first, then the dialog itself.
    val back: () -> Unit = {
        if (open != null) open = null else onDismiss()
    }
    // Without usePlatformDefaultWidth = false the platform's narrow dialog width would apply, and
    // the Surface could not fill the window.
    Dialog(
        onDismissRequest = back,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title follows the selection and falls back to the generic heading when
                // nothing is open.
                TopAppBar(
                    title = { Text(open?.name ?: "Open source licences", maxLines = 1) },
                    navigationIcon = {
                        IconButton(onClick = back) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                )
                // Copying the delegated state into a local lets the null check smart-cast, which a
                // delegated var does not allow.
                val selected = open
                if (selected != null) {
                    LicenseText(selected)
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // The app's own entry comes first, above any header.
                        item { AcknowledgementRow(Acknowledgements.app) { open = it } }

                        item { Header("Native libraries") }
                        items(Acknowledgements.libraries) {
                            AcknowledgementRow(it) { a -> open = a }
                        }

                        item { Header("WebRTC native library (in-webrtc)") }
                        // These rows never set open, so a tap leaves the dialog for the entry's
                        // url and shows no text here.
                        items(Acknowledgements.inWebRtc) { a ->
                            AcknowledgementRow(a) { uriHandler.openUri(a.url) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun Header(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * The whole ListItem is clickable and passes back the entry it shows, so each caller chooses
 * between opening the licence and opening a link.
 */
@Composable
private fun AcknowledgementRow(ack: Acknowledgement, onClick: (Acknowledgement) -> Unit) {
    ListItem(
        headlineContent = { Text(ack.name) },
        supportingContent = { Text(ack.license) },
        modifier = Modifier.clickable { onClick(ack) },
    )
}

@Composable
private fun LicenseText(ack: Acknowledgement) {
    val context = LocalContext.current
    // Keyed on ack, so the raw resource is read again only when the selection changes, and use
    // closes the stream. A null text gives a body with no content below the link.
    val body = remember(ack) {
        ack.text?.let {
            context.resources.openRawResource(it).bufferedReader().use { r -> r.readText() }
        }.orEmpty()
    }
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // Zero content padding lines the link up with the left edge of the licence text.
        TextButton(
            onClick = { uriHandler.openUri(ack.url) },
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(ack.url)
        }
        // Selection lets the licence be copied, and monospace keeps any column alignment in the
        // text.
        SelectionContainer {
            Text(
                text = body,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
