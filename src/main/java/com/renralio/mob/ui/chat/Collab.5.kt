/*
 * Two composables report chat problems from the chat held by AppState. MentionProblemRow explains
 * an @mention that went nowhere and offers fixes through the chat's setArchived or setHandle, then
 * calls onFixed. CollabStrip collects the chat's collab flow and lists the requests still worth
 * showing. It keeps two pieces of local remembered state: which ended requests were dismissed, and
 * which request has its RequestSheet open. Closing the sheet clears the opened request.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.CollabRequest
import com.renralio.mob.data.MentionProblem
import com.renralio.mob.viewmodel.AppState

/**
 * One row for a mention that went nowhere, with the way out: un-archive the
 * agent, or hand the handle to the current session instead.
 */
@Composable
fun MentionProblemRow(
    appState: AppState,
    p: MentionProblem,
    /** The current session, for the "Give @handle here" option. */
    current: String?,
    /** Called after a fix has been applied. */
    onFixed: () -> Unit,
) {
    val c = appState.chat
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only Archived gets its own wording; every other MentionProblem variant shows the "no
        // agent" text.
        val text = when (p) {
            is MentionProblem.Archived -> "@${p.handle} is archived"
            else -> "No agent is called @${p.handle}"
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
        // Fix buttons are offered only for an archived agent; any other problem shows text alone.
        if (p is MentionProblem.Archived) {
            TextButton(
                onClick = {
                    c.setArchived(p.session, false)
                    onFixed()
                },
                content = { Text("Un-archive it") },
            )
            // If current is null or matches no listed session, here is null and the hand-over
            // button is not shown.
            val here = c.sessions.value.find { it.id == current }
            if (here != null) {
                TextButton(
                    onClick = {
                        c.setHandle(here, p.handle, true)
                        onFixed()
                    },
                    content = { Text("Give @${p.handle} here") },
                )
            }
        }
    }
}

/**
 * The open collaboration requests, shown as a compact strip, and the sheet
 * for the request that was opened from it.
 */
@Composable
fun CollabStrip(
    appState: AppState,
    modifier: Modifier = Modifier,
) {
    val c = appState.chat
    val collab by c.collab.collectAsState()
    // Ids of ended requests the user has dismissed.
    var dismissed by remember { mutableStateOf(setOf<String>()) }
    var opened by remember { mutableStateOf<CollabRequest?>(null) }

    // Ended requests stay only while they still need the user and haven't been dismissed.
    val visible = collab.filter { !(it.ended && (!it.needsUser || it.id in dismissed)) }
    // The sheet is composed before the early return below, so it stays open even when no request
    // is visible.
    opened?.let { req ->
        // Render from the live copy of the request while it is still listed.
        val live = collab.find { it.id == req.id } ?: req
        RequestSheet(appState, live, { opened = null })
    }
    if (visible.isEmpty()) return

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 2.dp,
    ) {
        Column {
            visible.forEach { req ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = { opened = req },
                        modifier = Modifier.weight(1f),
                        content = { Text(req.id) },
                    )
                    if (req.ended) {
                        TextButton(
                            onClick = { dismissed = dismissed + req.id },
                            content = { Text("Dismiss") },
                        )
                    }
                }
            }
        }
    }
}
