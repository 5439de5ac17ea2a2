/*
 * Shows a mention picker above the chat input whenever the typed text holds a mention query,
 * listing matching sessions from both the active and archived lists. Tapping a row usually hands
 * that session straight to onPick. A session with neither a handle nor a title is first parked in
 * pending, which swaps the list for a small prompt that collects a handle. Saving writes the
 * handle through chat.setHandle before the session is passed on. Both pending and the draft are
 * keyed on text, so any edit to the input discards an unfinished prompt.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renralio.mob.data.Session
import com.renralio.mob.viewmodel.AppState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MentionPicker(appState: AppState, text: String, current: String?, onPick: (Session) -> Unit) {
    // When mentionQuery finds no query, the composable returns before collecting any state, so
    // nothing is drawn and no archived load is launched.
    val query = com.renralio.mob.data.mentionQuery(text) ?: return
    val chat = appState.chat
    // Both flows are collected so the picker recomposes when either list changes. The archived
    // value can be null, which is why orEmpty is used when merging.
    val sessions1 by chat.sessions.collectAsState()
    val sessions2 by chat.archived.collectAsState()
    // Load archived sessions so they can be mentioned too.
    LaunchedEffect(Unit) { chat.loadArchived() }
    // Session waiting for a handle before it is mentioned.
    var pending by remember(text) { mutableStateOf<Session?>(null) }
    // Keyed on text like pending, so the draft is cleared whenever the input changes.
    var handleDraft by remember(text) { mutableStateOf("") }
    // distinctBy keeps the first occurrence, so a session present in both lists is taken from the
    // active list rather than the archived one.
    val all = (sessions1 + sessions2.orEmpty()).distinctBy { it.id }
    val candidates = com.renralio.mob.data.mentionCandidates(all, query, current)
    val colors = MaterialTheme.colorScheme

    // Handle prompt for the picked session.
    pending?.let { target ->
        val suggested = remember(target.id) {
            // Remembered per target id so the suggestion stays fixed while the user types. It is
            // built from the target's title and every non-null handle already held by any listed
            // session.
            com.renralio.mob.data.suggestHandle(target.title, all.mapNotNull { it.handle }.toSet()).orEmpty()
        }

        Surface(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            shape = RoundedCornerShape(12.dp),
            tonalElevation = 4.dp
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // Shows the typed draft when there is one, otherwise the suggestion. For example,
                // an empty draft with the suggestion "notes" reads "@notes has no handle yet".
                Text(
                    "@${handleDraft.ifEmpty { suggested }} has no handle yet",
                    fontSize = 12.sp,
                    color = colors.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Input is lowercased on every keystroke, so the draft never holds upper-case
                    // letters.
                    OutlinedTextField(
                        value = handleDraft,
                        onValueChange = { handleDraft = it.lowercase() },
                        placeholder = { Text(suggested, fontSize = 13.sp) },
                        prefix = { Text("@", fontSize = 13.sp) },
                        singleLine = true,
                        textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
                        modifier = Modifier.weight(1f)
                    )
                    // Skip clears the prompt and passes the session on unchanged, still without a
                    // handle.
                    TextButton(
                        onClick = {
                            pending = null
                            onPick(target)
                        },
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        modifier = Modifier.height(32.dp)
                    ) {
                        Text("Skip", fontSize = 12.sp, color = colors.onSurfaceVariant)
                    }
                    // If normalizeHandleInput turns the draft into an empty string, the suggestion is
                    // saved instead. The handle passed on is read back from chat.sessions.value. A
                    // target not found in the active list, such as an archived session, falls back
                    // to h.
                    TextButton(
                        onClick = {
                            val h =
                                com.renralio.mob.data.normalizeHandleInput(handleDraft)
                                    .ifEmpty { null } ?: suggested
                            chat.setHandle(target, h)

                            // Mention the handle actually saved.
                            val saved = chat.sessions.value
                                .firstOrNull { it.id == target.id }?.handle ?: h
                            pending = null
                            onPick(target.copy(handle = saved))
                        },
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        modifier = Modifier.height(32.dp)
                    ) {
                        Text(
                            "Save",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.primary
                        )
                    }
                }
            }
        }
        // Returning here hides the candidate list while the prompt is open.
        return
    }

    // With no matching sessions, no surface is drawn at all, rather than an empty card.
    if (candidates.isEmpty()) return

    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 4.dp
    ) {
        Column(modifier = Modifier.padding(6.dp)) {
            // For the role tag, the private-session title reads "private"; a Session carries no
            // persona, so every other one reads "default".
            candidates.forEach { s ->
                val role = if (s.title == PRIVATE_SESSION_TITLE)
                    "private"
                else "default"
                // Only a session whose handle and title are both empty opens the prompt. One with
                // a title but no handle goes to onPick directly.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable {
                            // Sessions without a handle or title collect a
                            // handle before they are mentioned.
                            if (s.handle.isNullOrEmpty() && s.title.isNullOrEmpty()) {
                                pending = s
                            } else {
                                onPick(s)
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An empty title is replaced by displayTitle's "New chat".
                    Text(
                        s.displayTitle,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Null and empty handles both read "no handle"; otherwise the handle is shown
                    // with an @ prefix.
                    Text(
                        if (s.handle.isNullOrEmpty()) "no handle" else "@${s.handle}",
                        fontSize = 10.sp,
                        color = colors.onSurfaceVariant
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(role, fontSize = 10.sp, color = colors.primary)
                }
            }
        }
    }
}
