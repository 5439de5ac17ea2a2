/*
 * Renders collaboration requests in two places: a compact strip of open requests and a detail
 * dialog for one request. Tapping a strip row writes that request into the caller-owned selected
 * state. RequestSheet shows a single request and closes only through its onClose callback. Its
 * Stop button calls ChatStore.cancelRequest before closing, and the strip can hide ended requests on
 * this screen only.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.CollabRequest
import com.renralio.mob.data.requestStatusText
import com.renralio.mob.viewmodel.AppState
import com.renralio.mob.viewmodel.ChatStore

/**
 * Lists open requests as tappable rows, at most three at once, with an OK button on each ended
 * request to hide it.
 */
@Composable
private fun CollabStrip(
    open: List<CollabRequest>,
    store: ChatStore,
    selected: MutableState<CollabRequest?>
) {
    // The dismissed ids live only in remembered composition state, not in the store, so hidden
    // rows come back if this composable leaves composition. Ids stay in the set even after their
    // request drops out of open.
    val dismissed = remember { mutableStateOf(setOf<String>()) }
    // For example, five open requests with one dismissed leave four visible.
    val visible = open.filter { it.id !in dismissed.value }

    // When nothing is left to show, no Surface is drawn at all, so the strip takes no space.
    if (visible.isNotEmpty()) {
        Surface(
            tonalElevation = 1.dp,
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.padding(8.dp)
            ) {
                // Only the first three visible requests get rows, in the order of open; the rest
                // are counted below.
                visible.take(3).forEach { req ->
                    val outbound = req.from == store.currentId.value
                    // A request sent by the current user is labelled by its recipient, and any
                    // other request by its sender.
                    val who = if (outbound) "To ${req.toName}" else "From ${req.fromName}"
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected.value = req }
                            .padding(4.dp)
                    ) {
                        Icon(
                            Icons.Filled.Groups,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        // weight(1f) gives the label the leftover width, so the OK button keeps
                        // its size while long labels are cut to one ellipsized line. Requests that
                        // need the user are drawn in the error colour.
                        Text(
                            "$who · ${requestStatusText(req.status)}",
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = if (req.needsUser) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.weight(1f)
                        )
                        if (req.ended) {
                            // Tapping OK only adds the id to the local set; the next recomposition
                            // filters the row out, and the request itself is left unchanged.
                            TextButton(onClick = { dismissed.value = dismissed.value + req.id }) {
                                Text("OK")
                            }
                        }
                    }
                }
                // With five visible requests this shows "+2 more"; dismissed requests are not
                // counted.
                if (visible.size > 3) {
                    Text("+${visible.size - 3} more", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Detail dialog for one collaboration request: its conversation and status, with Stop while it runs. */
@Composable
internal fun RequestSheet(
    appState: AppState,
    r: CollabRequest,
    onClose: () -> Unit
) {
    // Tapping outside the dialog or pressing Close both call onClose, so the caller must clear its
    // own state for the dialog to go away.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("${r.fromName} → ${r.toName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Status: ${requestStatusText(r.status)}", style = MaterialTheme.typography.bodySmall)
                // The request's own conversation.
                Column(Modifier.height(220.dp).verticalScroll(rememberScrollState())) {
                    // The fixed 220dp scrolling box keeps a long conversation from stretching the
                    // dialog, and error turns are drawn in red.
                    r.thread.orEmpty().forEach { turn ->
                        Text(
                            "${turn.from ?: turn.kind}: ${turn.text}",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (turn.kind == "error") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
                // This is only a hint; the dialog offers no way to answer from here.
                if (r.needsUser) {
                    Text("Needs your decision — reply in the chat to continue.",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        dismissButton = {
            if (!r.ended) {
                // Stop is shown only while the request has not ended. The dialog closes right
                // after the stop call, without waiting for the status to change.
                TextButton(onClick = { appState.chat.cancelRequest(r); onClose() }) {
                    Icon(Icons.Filled.Stop, contentDescription = null, tint = MaterialTheme.colorScheme.error,
                        modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Stop")
                }
            }
        }
    )
}
