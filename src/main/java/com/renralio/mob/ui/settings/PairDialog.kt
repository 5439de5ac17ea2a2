/*
 * Pairs this phone with an office computer, or pairs a known machine again (which also adds an
 * address when the link names a new one). The link is pasted, typed or handed in by the QR scanner;
 * the device name starts as the phone's model. Pair checks the link and the name here first, so
 * their errors show without a network call, then runs AppState.pair and shows the server's message
 * when it fails. The dialog closes itself once the pairing is saved.
 */
package com.renralio.mob.ui.settings

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.renralio.mob.data.Machine
import com.renralio.mob.data.PairException
import com.renralio.mob.data.PairLink
import com.renralio.mob.data.deviceNameError
import com.renralio.mob.data.readable
import com.renralio.mob.viewmodel.AppState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Pairs a new machine, or [existing] again. */
@Composable
fun PairDialog(appState: AppState, existing: Machine?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var link by remember { mutableStateOf("") }
    var name by remember { mutableStateOf(Build.MODEL.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    // While the pairing runs the fields stay as they are and the dialog can't be closed.
    var busy by remember { mutableStateOf(false) }
    @Suppress("DEPRECATION")
    val clipboard = LocalClipboardManager.current
    // The camera is the scanner's; what it read comes back here as the link. A cancelled scan
    // brings no contents and leaves the field as it was.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let {
            link = it.trim()
            error = null
        }
    }
    val insecure = remember(link) { runCatching { PairLink.parse(link).insecure }.getOrDefault(false) }

    val submit: () -> Unit = submit@{
        val parsed = try {
            PairLink.parse(link)
        } catch (e: PairException) {
            error = e.message
            return@submit
        }
        deviceNameError(name)?.let {
            error = it
            return@submit
        }
        error = null
        busy = true
        scope.launch {
            try {
                appState.pair(parsed, name.trim(), existing).await()
                onDismiss()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.readable()
            } finally {
                busy = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(existing?.name ?: "Add machine") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (existing == null) "On the office computer, run mobd link and paste the link it prints, or scan its QR code."
                    else "Pair again, or add another address of it, with a new link from mobd link.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = link,
                    onValueChange = {
                        link = it
                        error = null
                    },
                    label = { Text("Pairing link") },
                    placeholder = { Text("http://192.168.1.20:8080/pair#\u2026") },
                    trailingIcon = {
                        IconButton(onClick = {
                            clipboard.getText()?.text?.let {
                                link = it.trim()
                                error = null
                            }
                        }) { Icon(Icons.Filled.ContentPaste, contentDescription = "Paste") }
                    },
                    singleLine = true,
                    enabled = !busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedButton(
                    onClick = {
                        scan.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                .setPrompt("Scan the QR code that mobd link shows")
                                .setBeepEnabled(false)
                                .setOrientationLocked(false),
                        )
                    },
                    enabled = !busy,
                ) {
                    Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Scan QR code")
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it
                        error = null
                    },
                    label = { Text("Name of this device") },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                // An http link is sent unencrypted, token included.
                if (insecure) {
                    Text(
                        "This link is not encrypted (http). Pair only on a network you trust.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        confirmButton = { TextButton(onClick = submit, enabled = !busy) { Text("Pair") } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") } },
    )
}
