/*
 * One conversation in the session list: its title, what it is doing (running, waiting for the
 * user), when it last changed, its handle and runner, and its desktop where conversations have
 * their own. A tap opens it and closes the drawer. Its menu renames, pins, archives or restores,
 * closes the desktop and deletes; all but pinning ask the drawer first, through the actions it
 * hands in.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DesktopAccessDisabled
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.DESKTOP_ASLEEP
import com.renralio.mob.data.DesktopInfo
import com.renralio.mob.data.Session
import com.renralio.mob.data.Status
import com.renralio.mob.data.bytes
import com.renralio.mob.ui.common.relativeTime
import com.renralio.mob.viewmodel.AppState

/**
 * [session] as a list row, highlighted when [isActive]. [desktop] is its desktop, shown when
 * [perSession] desktops are on. [onClose] runs after a tap has opened the conversation.
 */
@Composable
fun SessionRow(
    session: Session,
    isActive: Boolean,
    desktop: DesktopInfo?,
    perSession: Boolean,
    appState: AppState,
    onRename: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    onCloseDesktop: () -> Unit,
    onClose: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    val archived = session.archived == true
    val pinned = session.pinned == true
    val shownDesktop = desktop?.takeIf { perSession && it.open }
    val sub = listOfNotNull(
        session.handle?.let { "@$it" },
        relativeTime(session.updatedAt).ifEmpty { null },
        session.runner?.let { RUNNER_LABELS[it] ?: it },
        shownDesktop?.let { if (it.asleep) DESKTOP_ASLEEP else "Desktop ${bytes(it.memoryBytes)}" },
    ).joinToString(" · ")
    NavigationDrawerItem(
        label = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        session.displayTitle,
                        modifier = Modifier.weight(1f, fill = false),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (archived) scheme.outline else scheme.onSurface,
                    )
                    if (pinned) {
                        Spacer(Modifier.width(4.dp))
                        Icon(Icons.Filled.PushPin, contentDescription = "Pinned", modifier = Modifier.size(12.dp), tint = scheme.onSurfaceVariant)
                    }
                }
                if (sub.isNotEmpty()) {
                    Text(sub, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        selected = isActive,
        onClick = {
            appState.chat.open(session.id)
            onClose()
        },
        icon = {
            when {
                session.waiting == true -> Icon(Icons.AutoMirrored.Outlined.HelpOutline, contentDescription = "Waiting for you", tint = scheme.error)
                Status.busy(session.status) -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else -> Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null)
            }
        },
        badge = {
            Box {
                IconButton(onClick = { menu = true }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Options for ${session.displayTitle}")
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { Text("Rename") },
                        leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                        onClick = { menu = false; onRename() },
                    )
                    if (!archived) {
                        DropdownMenuItem(
                            text = { Text(if (pinned) "Unpin" else "Pin") },
                            leadingIcon = { Icon(if (pinned) Icons.Outlined.PushPin else Icons.Filled.PushPin, contentDescription = null) },
                            onClick = { menu = false; appState.chat.setPinned(session, !pinned) },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text(if (archived) "Restore" else "Archive") },
                        leadingIcon = { Icon(if (archived) Icons.Filled.Unarchive else Icons.Filled.Archive, contentDescription = null) },
                        onClick = { menu = false; onArchive() },
                    )
                    if (shownDesktop != null) {
                        DropdownMenuItem(
                            text = { Text("Close desktop") },
                            leadingIcon = { Icon(Icons.Filled.DesktopAccessDisabled, contentDescription = null) },
                            onClick = { menu = false; onCloseDesktop() },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text("Delete", color = scheme.error) },
                        leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null, tint = scheme.error) },
                        onClick = { menu = false; onDelete() },
                    )
                }
            }
        },
        modifier = Modifier.padding(horizontal = 12.dp),
    )
}
