/*
 * Holds fixed composable lambdas for the pairing dialog's buttons, link field and device-name
 * field. Because they are vals of a singleton object, each lambda is created once and the same
 * instance is passed every time.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPairDialog {
    /**
     * The RowScope receiver lets these lambdas fill button content slots directly.
     */
    val cancelContent: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val pairContent: @Composable RowScope.() -> Unit = { Text("Pair") }
    /**
     * The icon has no description because the following text names the action, and the spacer
     * keeps an 8dp gap between them.
     */
    val scanQrContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Scan QR code")
    }
    val pairingLinkLabel: @Composable () -> Unit = { Text("Pairing link") }
    val pairingLinkPlaceholder: @Composable () -> Unit = { Text("http://192.168.1.20:8080/pair#\u2026") }
    /**
     * Unlike the scan icon, this one carries a description because no text accompanies it.
     */
    val pasteIcon: @Composable () -> Unit = { Icon(Icons.Filled.ContentPaste, contentDescription = "Paste") }
    val deviceNameLabel: @Composable () -> Unit = { Text("Name of this device") }
}
