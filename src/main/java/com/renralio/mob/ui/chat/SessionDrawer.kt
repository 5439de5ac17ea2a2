/*
 * The session list of the active machine: a swipe drawer on narrow screens, a fixed pane beside
 * the chat from 600dp (embedded). Its header switches machines and starts a new chat; a search
 * field narrows the list to matching titles and handles, live and archived. Otherwise pinned
 * conversations come first, then the rest, then, once asked for, the archived ones. The rows'
 * rename, archive, delete and close-desktop actions only name the conversation in shared state;
 * the dialogs here confirm and carry them out.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.CLOSE_DESKTOP_WARNING
import com.renralio.mob.data.DESKTOP_CLOSES
import com.renralio.mob.data.DesktopInfo
import com.renralio.mob.data.Session
import com.renralio.mob.data.sessionDesktops
import com.renralio.mob.viewmodel.AppState

/**
 * The conversations of [appState]'s active machine. [onClose] closes the drawer after a
 * conversation was opened (a no-op when [embedded]); [onOpenSettings] leads to the machines.
 */
@Composable
fun SessionDrawer(appState: AppState, onClose: () -> Unit, onOpenSettings: () -> Unit, embedded: Boolean = false) {
    // The embedded form is a fixed 300dp surface at full height in place of the modal sheet. Both
    // forms give SessionList a ColumnScope, so its weight(1f) list fills the height left under the
    // header and the search field.
    if (embedded) {
        Surface(Modifier.width(300.dp).fillMaxHeight()) {
            Column { SessionList(appState, onClose, onOpenSettings) }
        }
    } else {
        // ModalDrawerSheet lays out its content in a column itself, so SessionList runs directly
        // as its ColumnScope extension.
        ModalDrawerSheet { SessionList(appState, onClose, onOpenSettings) }
    }
}

/**
 * Builds the header, the search field, one scrolling list and then four dialogs. Each dialog is
 * driven by its own MutableState<Session?>: rows set it, the dialog shows while it is non-null,
 * and confirm, cancel or dismiss set it back to null.
 */
@Composable
private fun ColumnScope.SessionList(appState: AppState, onClose: () -> Unit, onOpenSettings: () -> Unit) {
    val chat = appState.chat
    val sessions by chat.sessions.collectAsState()
    val archived by chat.archived.collectAsState()
    // currentId and desktops stay State objects instead of delegated values, because they are
    // passed as State to the row builders; the dialogs below read desktops through .value.
    val currentId = chat.currentId.collectAsState()
    val desktops = appState.desktops.desktops.collectAsState()
    val machines by appState.machines.collectAsState()
    val activeId by appState.activeMachineId.collectAsState()
    val health by appState.health.collectAsState()
    // perSession gates every desktop lookup here: a desktop only counts when health reports
    // per-session desktops and that entry is open.
    val perSession = health.sessionDesktops
    val query = remember { mutableStateOf("") }
    val renaming = remember { mutableStateOf<Session?>(null) }
    val archiving = remember { mutableStateOf<Session?>(null) }
    val deleting = remember { mutableStateOf<Session?>(null) }
    val closingDesktop = remember { mutableStateOf<Session?>(null) }
    var showMachines by remember { mutableStateOf(false) }
    var showArchived by remember { mutableStateOf(false) }
    // machine is null when no machine is active or when activeId matches none in the list. The
    // header then reads "No machine", and the empty note and the Archived entry are left out.
    val machine = machines.firstOrNull { it.id == activeId }

    Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tapping the header toggles the machine rows inside the list below instead of opening a
        // separate menu.
        Surface(
            onClick = { showMachines = !showMachines },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
        ) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Computer, contentDescription = null)
                Spacer(Modifier.width(10.dp))
                // weight(1f, fill = false) lets a long name shrink and ellipsize, but keeps the
                // arrow right after a short name instead of pushing it to the end.
                Text(
                    machine?.name ?: "No machine",
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    if (showMachines) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                    contentDescription = if (showMachines) "Hide machines" else "Switch machine",
                )
            }
        }
        // Calls open with no id, then onClose, so the modal drawer gets out of the way of the
        // fresh chat.
        IconButton(onClick = { chat.open(null); onClose() }, content = ComposableSingletons.newChatIcon)
    }
    // A non-blank query asks for the archived list once, while archived is still null, so search
    // also covers archived conversations without the Archived section being opened.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it; if (it.isNotBlank() && archived == null) chat.loadArchived() },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        label = { Text("Search") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            if (query.value.isNotEmpty()) IconButton(onClick = { query.value = "" }) { Icon(Icons.Filled.Close, contentDescription = "Clear search") }
        },
        singleLine = true,
        shape = RoundedCornerShape(24.dp),
    )
    LazyColumn(Modifier.weight(1f)) {
        // The machine rows show when toggled, and always when there are no machines, so a phone
        // with nothing paired sees "Pair a machine" at once.
        if (showMachines || machines.isEmpty()) {
            // The "machine/" prefix keeps these keys apart from the session keys in the same lazy
            // list.
            items(machines.size, key = { "machine/" + machines[it].id }) { MachineItemContent(machines, appState, query).invoke(this, it) }
            item(key = "settings") {
                NavigationDrawerItem(
                    label = { Text(if (machines.isEmpty()) "Pair a machine" else "Machines and settings") },
                    selected = false,
                    onClick = onOpenSettings,
                    icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            }
        }
        // The query is trimmed and lowercased once. For example, " @Bo " becomes "@bo": the title
        // "Bob notes" does not contain "@bo", but the handle "bob" contains "bo" once the "@" is
        // removed, so the row matches.
        val q = query.value.trim().lowercase()
        if (q.isNotEmpty()) {
            // Live and archived conversations are joined, and distinctBy keeps the first copy of
            // each id, so a conversation present in both lists shows once, in its live form;
            // archived is treated as empty until it loads.
            val matches = (sessions + archived.orEmpty()).distinctBy { it.id }.filter {
                q in it.displayTitle.lowercase() || it.handle?.lowercase()?.contains(q.removePrefix("@")) == true
            }
            // The message quotes the trimmed query as typed, in its original case, not the
            // lowercased q.
            if (matches.isEmpty()) note("nothing", "No conversation matches “${query.value.trim()}”")
            // The "match/" keys differ from the section keys, because this branch replaces the
            // sections entirely.
            items(matches.size, key = { "match/" + matches[it].id }) {
                SessionWithQueryItemContent(
                    matches, perSession, appState, desktops, onClose, currentId, renaming, archiving, deleting, closingDesktop, query,
                ).invoke(this, it)
            }
        } else {
            // This note only shows with an active machine; without one, the machine rows and the
            // pairing entry already fill the list.
            if (machine != null && sessions.isEmpty()) note("empty", "No conversations yet")
            // pinned is nullable, so only true counts as pinned; null and false both land in rest.
            val pinned = sessions.filter { it.pinned == true }
            val rest = sessions.filter { it.pinned != true }
            section("Pinned", pinned, perSession, appState, desktops, onClose, currentId, renaming, archiving, deleting, closingDesktop)
            // The "Recent" heading only appears when pinned rows sit above it; otherwise the rows
            // show without a heading under the group key "All".
            section(if (pinned.isEmpty()) null else "Recent", rest, perSession, appState, desktops, onClose, currentId, renaming, archiving, deleting, closingDesktop)
            if (machine != null) {
                // Unlike search, opening this entry calls loadArchived on every expand, not only
                // when archived is still null.
                item(key = "archived") {
                    NavigationDrawerItem(
                        label = { Text("Archived") },
                        selected = false,
                        onClick = {
                            showArchived = !showArchived
                            if (showArchived) chat.loadArchived()
                        },
                        icon = { Icon(if (showArchived) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null) },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
            // While archived is null (not loaded), the section shows nothing; once it has loaded
            // empty, the note appears.
            if (showArchived) {
                val list = archived.orEmpty()
                if (archived != null && list.isEmpty()) note("no-archived", "No archived conversations")
                // With a null title, section takes its group key from the first row's archived
                // flag, so archived rows get "Archived/<id>" keys apart from the "All/<id>" rows
                // above.
                section(null, list, perSession, appState, desktops, onClose, currentId, renaming, archiving, deleting, closingDesktop)
            }
        }
        // Keyed bottom spacer so the last row doesn't sit on the list's edge.
        item(key = "end") { Spacer(Modifier.height(12.dp)) }
    }

    // remember(s.id) resets the field to the title whenever a different conversation is renamed.
    // Save stays disabled for a blank title and sends it trimmed.
    renaming.value?.let { s ->
        var title by remember(s.id) { mutableStateOf(s.title.orEmpty()) }
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text("Rename conversation") },
            text = { OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { chat.rename(s, title.trim()); renaming.value = null }, enabled = title.isNotBlank()) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text("Cancel") } },
        )
    }
    // An already archived conversation turns this into a restore dialog, and confirm passes
    // !restore, so the same state both archives and restores.
    archiving.value?.let { s ->
        val restore = s.archived == true
        // desk is non-null only with per-session desktops and an open desktop; only then is
        // DESKTOP_CLOSES added to the archive text.
        val desk = desktops.value[s.id]?.takeIf { perSession && it.open }
        AlertDialog(
            onDismissRequest = { archiving.value = null },
            title = { Text(if (restore) "Restore “${s.displayTitle}”?" else "Archive “${s.displayTitle}”?") },
            text = {
                Text(
                    if (restore) "It goes back to your conversations."
                    else "It leaves the list; open Archived to restore it." + (if (desk != null) " $DESKTOP_CLOSES" else ""),
                )
            },
            confirmButton = {
                TextButton(onClick = { chat.setArchived(s, !restore); archiving.value = null }) { Text(if (restore) "Restore" else "Archive") }
            },
            dismissButton = { TextButton(onClick = { archiving.value = null }) { Text("Cancel") } },
        )
    }
    // Uses the same desktop check as archiving, so the note that the desktop closes is only added
    // when one is open.
    deleting.value?.let { s ->
        val desk = desktops.value[s.id]?.takeIf { perSession && it.open }
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Delete “${s.displayTitle}”?") },
            text = {
                Text("The conversation and its history are removed from the office computer and this phone." + (if (desk != null) " $DESKTOP_CLOSES" else ""))
            },
            confirmButton = {
                TextButton(onClick = { chat.delete(s); deleting.value = null }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
        )
    }
    // Confirming calls close with the conversation id on the desktops holder and clears the state;
    // the conversation itself stays.
    closingDesktop.value?.let { s ->
        AlertDialog(
            onDismissRequest = { closingDesktop.value = null },
            title = { Text("Close the desktop of “${s.displayTitle}”?") },
            text = { Text(CLOSE_DESKTOP_WARNING) },
            confirmButton = {
                TextButton(onClick = { appState.desktops.close(s.id); closingDesktop.value = null }, content = ComposableSingletons.closeDesktopText)
            },
            dismissButton = { TextButton(onClick = { closingDesktop.value = null }) { Text("Cancel") } },
        )
    }
}

/** A line of muted text in the list, in place of rows that aren't there. */
private fun LazyListScope.note(key: String, text: String) {
    // Keys must be unique within the list; the callers use "nothing", "empty" and "no-archived",
    // which never collide with the prefixed row keys.
    item(key = key) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The rows of [list] under [title] (none when null); nothing at all for an empty list. */
private fun LazyListScope.section(
    title: String?,
    list: List<Session>,
    perSession: Boolean,
    appState: AppState,
    desktops: State<Map<String, DesktopInfo>>,
    onClose: () -> Unit,
    currentId: State<String?>,
    renaming: MutableState<Session?>,
    archiving: MutableState<Session?>,
    deleting: MutableState<Session?>,
    closingDesktop: MutableState<Session?>,
) {
    // The early return keeps an empty group from showing a heading with no rows under it.
    if (list.isEmpty()) return
    // An explicit title doubles as the key group; otherwise archived lists become "Archived" and
    // others "All", so the same id under two groups gets distinct keys.
    val group = title ?: if (list.first().archived == true) "Archived" else "All"
    // The heading item's key is "title/" plus the title, separate from the row keys that use the
    // group name.
    if (title != null) {
        item(key = "title/$title") {
            Text(
                title,
                modifier = Modifier.padding(start = 28.dp, top = 10.dp, bottom = 4.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // Each row key is the group plus the session id, which stays stable as rows move, so Compose
    // keeps each row's state with its conversation.
    items(list.size, key = { "$group/" + list[it].id }) {
        SessionItemContent(list, perSession, appState, desktops, onClose, currentId, renaming, archiving, deleting, closingDesktop).invoke(this, it)
    }
}
