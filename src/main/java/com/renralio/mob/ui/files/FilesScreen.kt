/*
 * Shows the active machine's shared folder as a scrolling list, with its transfers on top, a
 * breadcrumb, then folders, files, an empty-folder hint and any error. FilesScreen collects the
 * state flows of app.files and turns taps back into calls on app.files: navigate, openFile,
 * download, importFiles, rename and delete. Rename and delete work in two steps. EntryRow's menu
 * stores the chosen entry in local state, which opens a dialog, and only the dialog's confirm
 * button calls the model. The transfers section lists unfinished transfers with pause, resume and
 * cancel controls, and keeps only the newest finished one as a receipt.
 */
package com.renralio.mob.ui.files

import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.FileTransfer
import com.renralio.mob.data.Health
import com.renralio.mob.data.Machine
import com.renralio.mob.data.joinRemote
import com.renralio.mob.viewmodel.AppState
import kotlin.math.max

/** File features need server support for transfers and a machine that is already paired. */
fun filesEnabled(health: Health?, machine: Machine?): Boolean = health?.supports("fileTransfers") == true && machine != null && machine.needsPairing != true

/** Browses the active machine's shared folder and its transfers. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(app: AppState) {
    // Each flow is collected as Compose state, so any change in the files model recomposes the
    // whole screen.
    val activeMachine by app.activeMachineId.collectAsState()
    val health by app.health.collectAsState()
    val listing by app.files.listing.collectAsState()
    val path by app.files.path.collectAsState()
    val tasks by app.files.tasks.collectAsState()
    val error by app.files.error.collectAsState()
    val preparing by app.files.preparing.collectAsState()
    // The server base URL as text serves twice: it filters transfers to this server, and it is a
    // key of the refresh effect below.
    val base = app.apiClient.baseUrl.toString()
    val enabled = filesEnabled(health, app.activeMachine)
    // Folder management gates only the Rename and Delete menu items; browsing and transfers depend
    // on enabled instead.
    val manage = health?.supports("fileFolders") == true
    // Only transfers for the active machine and server are shown.
    val visibleTasks = tasks.filter { it.machine == activeMachine && it.base == base }
    val context = LocalContext.current
    // Each holds the entry whose dialog is open, with null meaning no dialog; EntryRow's menu
    // callbacks set them and the dialogs clear them.
    var renaming by remember { mutableStateOf<Entry?>(null) }
    var deleting by remember { mutableStateOf<Entry?>(null) }
    // Picks the files to upload.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> app.files.importFiles(uris) }
    // Reload whenever the machine, the server or the availability of files changes.
    LaunchedEffect(activeMachine, base, enabled) {
        // When files become unavailable nothing is reloaded, and the last listing stays in the
        // model.
        if (enabled) app.files.refresh()
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("Files") }, actions = {
            IconButton({ app.files.refresh() }, enabled = enabled, content = ComposableSingletons.FilesScreen.refreshIcon)
            IconButton({ picker.launch(arrayOf("*/*")) }, enabled = enabled && !preparing,
                content = ComposableSingletons.FilesScreen.uploadIcon)
        })
    }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(vertical = 8.dp)) {
            // With no active machine or no file support, the list holds only a hint, though an error
            // can still appear below.
            when {
                activeMachine == null -> item(content = ComposableSingletons.FilesScreen.noMachineHint)
                !enabled -> item(content = ComposableSingletons.FilesScreen.updateMobdHint)
                else -> {
                    transfers(visibleTasks, app)
                    // The root crumb is labelled from the listing's directory, and every crumb
                    // navigates to the path it builds.
                    item { Breadcrumb(listing?.directory, path) { app.files.navigate(it) } }
                    val folders = listing?.folders
                    when {
                        // Until a listing has arrived, only a spinner shows below the breadcrumb.
                        listing == null -> item(content = ComposableSingletons.FilesScreen.loadingRow)
                        else -> {
                            // Lazy list keys must be unique, so the "d:" and "f:" prefixes keep a
                            // folder and a file of the same name from colliding.
                            items(folders.orEmpty(), key = { "d:${it.name}" }) { folder ->
                                val entry = folder.toEntry()
                                EntryRow(entry, manage, { app.files.navigate(joinRemote(path, folder.name)) }, null, { renaming = it }, { deleting = it }) {
                                    FolderEntryRowContent(folder)(this)
                                }
                            }
                            // listing is a delegated property, so Kotlin cannot smart-cast it; the
                            // enclosing when branch has already ruled out null.
                            items(listing!!.files, key = { "f:${it.name}" }) { file ->
                                val entry = file.toEntry()
                                // A tap calls openFile, while Download sits in the row's menu, so
                                // file rows always get a menu.
                                EntryRow(entry, manage, { app.files.openFile(joinRemote(path, file.name), file.name) }, { app.files.download(joinRemote(path, file.name), file.name) }, { renaming = it }, { deleting = it }) {
                                    Icon(Icons.Default.InsertDriveFile, null, Modifier.size(28.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                                    FileSizeRowContent(file, context)(this)
                                }
                            }
                            // The hint appears only when both lists are empty, and the root path
                            // "" gets the longer upload hint.
                            if (listing!!.files.isEmpty() && folders.isNullOrEmpty()) item { Hint(if (path.isEmpty()) "No files yet. Tap + to upload, or ask your agent to copy files here." else "This folder is empty.") }
                        }
                    }
                }
            }
            // The error sits outside the when, so it shows even while files are disabled or still
            // loading.
            error?.let { message -> item { Text(message, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) } }
        }
    }
    renaming?.let { entry ->
        var name by remember(entry) {
            // For files the selection stops before the last dot. For "report.pdf" the dot is at 6,
            // so "report" is selected; for ".env" the dot is at 0, so the whole name is selected,
            // as it always is for folders.
            val end = if (entry.folder) entry.name.length else entry.name.lastIndexOf('.').takeIf { it > 0 } ?: entry.name.length
            // Keying remember on the entry resets the field whenever a different entry is renamed.
            mutableStateOf(TextFieldValue(entry.name, TextRange(0, end)))
        }
        val focus = remember { FocusRequester() }
        // Focus the name field as soon as the dialog opens.
        LaunchedEffect(entry) { focus.requestFocus() }
        // The name is trimmed before use, and Rename stays disabled while the result is empty or
        // equal to the old name.
        val value = name.text.trim()
        AlertDialog({ renaming = null }, confirmButton = { TextButton({ app.files.rename(entry.name, value); renaming = null }, enabled = value.isNotEmpty() && value != entry.name) { Text("Rename") } }, dismissButton = { TextButton({ renaming = null }) { Text("Cancel") } }, title = { Text(if (entry.folder) "Rename folder" else "Rename file") }, text = { OutlinedTextField(name, { name = it }, modifier = Modifier.focusRequester(focus), label = { Text("Name") }, singleLine = true) })
    }
    // Delete is called with the entry's name only, and for folders the title warns that the
    // contents go too.
    deleting?.let { entry ->
        AlertDialog({ deleting = null }, confirmButton = { TextButton({ app.files.delete(entry.name); deleting = null }) { Text("Delete") } }, dismissButton = { TextButton({ deleting = null }) { Text("Cancel") } }, title = { Text("Delete ${entry.name}${if (entry.folder) " and everything in it" else ""}?") }, text = { Text("This can't be undone.") })
    }
}

/**
 * Muted, padded body text used for empty-state messages in the list.
 */
@Composable
internal fun Hint(text: String) = Text(text, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

@Composable
private fun Breadcrumb(directory: String?, path: String, open: (String) -> Unit) {
    // Empty segments are dropped, so "a//b/" and "/a/b" both give the crumbs [a, b], and "" gives
    // none.
    val parts = path.split('/').filter { it.isNotEmpty() }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The root crumb opens "" and shows the last segment of directory, or "Shared folder" when
        // there is none; it is highlighted only at the root.
        TextButton({ open("") }) { Text(directory?.substringAfterLast('/') ?: "Shared folder", color = if (parts.isEmpty()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant) }
        parts.forEachIndexed { index, part ->
            Text("›", color = MaterialTheme.colorScheme.outline)
            // Each crumb opens the prefix up to itself: for "a/b/c", the crumb at index 1 opens
            // "a/b". Only the last crumb is highlighted.
            TextButton({ open(parts.take(index + 1).joinToString("/")) }) { Text(part, color = if (index == parts.lastIndex) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

@Composable
internal fun EntryRow(entry: Entry, manage: Boolean, onOpen: () -> Unit, onDownload: (() -> Unit)? = null, onRename: (Entry) -> Unit, onDelete: (Entry) -> Unit, content: @Composable RowScope.() -> Unit) {
    var menu by remember { mutableStateOf(false) }
    // The ⋮ button and the long press appear only when some action exists, so folder rows get no
    // menu unless management is supported.
    val hasMenu = manage || onDownload != null
    // The accessibility label for a click depends only on entry.folder, and a long press opens the
    // same menu as the ⋮ button.
    Row(Modifier.fillMaxWidth().combinedClickable(onClickLabel = if (entry.folder) "Open" else "Download", onLongClick = { if (hasMenu) menu = true }, onClick = onOpen).padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp).heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        content()
        if (hasMenu) Box {
            IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "Actions for ${entry.name}") }
            DropdownMenu(menu, { menu = false }) {
                // Every item closes the menu before it runs its action.
                onDownload?.let { open -> DropdownMenuItem(text = { Text("Download") }, onClick = { menu = false; open() }, leadingIcon = { Icon(Icons.Default.Download, null) }) }
                if (manage) {
                    DropdownMenuItem(text = { Text("Rename") }, onClick = { menu = false; onRename(entry) }, leadingIcon = { Icon(Icons.Default.Edit, null) })
                    DropdownMenuItem(text = { Text("Delete") }, onClick = { menu = false; onDelete(entry) }, leadingIcon = { Icon(Icons.Default.Delete, null) })
                }
            }
        }
    }
}

/**
 * Splits one machine's transfers into unfinished rows and a single receipt for the newest finished
 * one.
 */
private fun LazyListScope.transfers(mine: List<FileTransfer>, app: AppState) {
    val active = mine.filter { it.state != "done" }
    // Active transfers are listed in full; finished ones collapse to the newest.
    val receipt = mine.filter { it.state == "done" }.maxByOrNull { it.finishedAt ?: 0L }
    items(active, key = { "t:${it.id}" }) { task -> TransferRow(task, app) }
    // The key carries the receipt id, so a newer receipt gets a fresh item and its own effect.
    if (receipt != null) item(key = "done:${receipt.id}") {
        val context = LocalContext.current
        // Older receipts go as soon as this item enters composition, and an upload's own receipt
        // after a few seconds; keying on the id means it runs once per receipt.
        LaunchedEffect(receipt.id) { dismissTransfers(mine, receipt, app) }
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CheckCircle, null, tint = MaterialTheme.colorScheme.primary)
            Text("${if (receipt.upload) "Uploaded" else "Downloaded"} ${receipt.name}", Modifier.weight(1f).padding(start = 12.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            receipt.localUri?.takeIf { it.startsWith("content://") }?.let {
                TextButton({
                    try {
                        // Let the opening app read the file.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    } catch (_: Throwable) {
                        // Any failure to start a viewer, such as no matching app, goes to the
                        // model's error instead of crashing.
                        app.files.report(IllegalStateException("No app can open ${receipt.name}"))
                    }
                }) { Text("Open") }
            }
            IconButton({ app.files.dismiss(receipt.id) }) { Icon(Icons.Default.Close, "Dismiss") }
        }
    }
    // After the transfer section: the background hint only when transfers are active, the divider
    // when any transfer or receipt shows.
    if (active.isNotEmpty()) item(content = ComposableSingletons.FilesScreen.backgroundPauseHint)
    if (active.isNotEmpty() || receipt != null) item(content = ComposableSingletons.FilesScreen.transfersDivider)
}

@Composable
private fun TransferRow(transfer: FileTransfer, app: AppState) {
    val context = LocalContext.current
    // formatFileSize uses the context's locale, giving text like "1.2 MB of 3.4 MB".
    val declaredBytes = Formatter.formatFileSize(context, transfer.size)
    val progress = "${Formatter.formatFileSize(context, transfer.bytes)} of $declaredBytes"
    // Queued and paused transfers keep the byte counts, a failure shows its message or "Failed",
    // and any other state shows a message in place of the progress when one is set.
    val status = when (transfer.state) {
        "queued" -> "Waiting · $progress"
        "paused" -> "Paused · $progress"
        "failed" -> transfer.message ?: "Failed"
        else -> transfer.message ?: progress
    }
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(if (transfer.upload) Icons.Default.Upload else Icons.Default.Download, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(transfer.name, Modifier.weight(1f).padding(start = 12.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Running or queued transfers offer Pause. Every other state offers start, labelled
            // Retry with a refresh icon when failed, and Continue otherwise.
            if (transfer.state == "running" || transfer.state == "queued") IconButton({ app.files.pause(transfer.id) }) { Icon(Icons.Default.Pause, "Pause") }
            else IconButton({ app.files.start(transfer.id) }) { Icon(if (transfer.state == "failed") Icons.Default.Refresh else Icons.Default.PlayArrow, if (transfer.state == "failed") "Retry" else "Continue") }
            // cancel takes the whole transfer, while pause and start take only its id.
            IconButton({ app.files.cancel(transfer) }) { Icon(Icons.Default.Close, "Cancel") }
        }
        // max(1, size) avoids dividing by zero when size is 0, and the clamp keeps overshoot in
        // range: 1500 bytes of 1000 draws as 1.0.
        LinearProgressIndicator({ (transfer.bytes.toDouble() / max(1L, transfer.size)).toFloat().coerceIn(0f, 1f) }, Modifier.fillMaxWidth().padding(end = 12.dp))
        Text(status, color = if (transfer.state == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, style = MaterialTheme.typography.bodySmall)
    }
}
