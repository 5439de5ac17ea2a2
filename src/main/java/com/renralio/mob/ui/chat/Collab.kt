/*
 * Shows a conversation's handle as a small tinted label, and provides a modal dialog to set,
 * change or clear that handle. The dialog merges the chat store's live and archived sessions and
 * leaves out the session being edited. It checks the typed handle for format with handleProblem
 * and against those other sessions' handles for collisions. Saving goes through
 * chatStore.setHandle, whose callback closes the dialog, records a conflict the store reports, or
 * shows the error text. A handle from suggestHandle that avoids the others' handles fills the
 * field at first and is offered as a one-tap replacement when the typed handle is taken.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.renralio.mob.data.Session
import com.renralio.mob.data.handleProblem
import com.renralio.mob.data.suggestHandle
import com.renralio.mob.viewmodel.AppState

/** Amber warning colour. */
private val CollabWarning = Color(0xFFD97706)

/** The `@handle` a conversation is addressed by, shown as a small label. */
@Composable
fun HandleBadge(handle: String?, archived: Boolean = false) {
    // A null or empty handle draws nothing, so callers can pass a session's handle without
    // checking it first.
    if (handle.isNullOrEmpty()) return
    // Archived conversations get the muted outline colour instead of primary.
    Text(
        "@$handle",
        style = MaterialTheme.typography.labelSmall,
        color = if (archived) MaterialTheme.colorScheme.outline
        else MaterialTheme.colorScheme.primary,
        modifier = Modifier
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(6.dp)
            )
            .padding(horizontal = 5.dp, vertical = 1.dp)
    )
}

// ── Handle ───────────────────────────────────────────────────────────────────

/**
 * Set, change or clear a conversation's handle. A handle must be unique among the
 * user's live and archived conversations; when one is taken, a free suggestion is
 * offered instead.
 */
@Composable
fun HandleDialog(appState: AppState, s: Session, onDone: () -> Unit) {
    val chatStore = appState.chat
    // Both lists are collected as state, so the dialog recomposes when either changes, including
    // when loadArchived fills the archived list.
    val sessions by chatStore.sessions.collectAsState()
    val archived by chatStore.archived.collectAsState()
    // Make sure the archived list is loaded so reserved handles are checked too.
    LaunchedEffect(Unit) { chatStore.loadArchived() }
    // Archived may be null before it loads and then counts as empty.
    val all = sessions + (archived ?: emptyList())
    // A session can appear in both lists, so duplicates are dropped by id, and the edited session
    // is removed so its own handle never counts as taken.
    val others = all.distinctBy { it.id }.filter { it.id != s.id }
    val current = s.handle ?: ""
    // Recomputed only when others changes, for example once archived sessions arrive, and it falls
    // back to an empty string when suggestHandle returns null.
    val suggestionSeed = remember(others) {
        suggestHandle(s.title, others.mapNotNull { it.handle }.toSet()) ?: ""
    }
    // Starts from the suggestion only when no handle is set; remember has no key, so a later
    // suggestion change never overwrites what the user typed.
    var handle by remember { mutableStateOf(if (current.isEmpty()) suggestionSeed else current) }
    // problem holds error text returned by a failed save and is cleared on the next edit.
    var problem by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // conflict holds a handle the store rejected as belonging to another conversation, which
    // catches clashes missing from the local lists.
    var conflict by remember { mutableStateOf("") }
    // An empty handle skips the format check because empty means clearing.
    val format = if (handle.isEmpty()) "" else handleProblem(handle)
    val taken = others.firstOrNull { it.handle == handle }
    // True only for a well-formed handle that is either used locally or was rejected by the store
    // for this exact text; if "alpha" was rejected and the user types "alphab", conflict is reset
    // and known becomes false.
    val known = format.isEmpty() && (taken != null || (handle.isNotEmpty() && conflict == handle))
    // Save needs a valid handle that differs from the current one.
    val canSave = handle.isNotEmpty() && format.isEmpty() && handle != current && !saving
    val colors = MaterialTheme.colorScheme

    // saving disables the field, the buttons and dismissal until the store calls back. An error
    // message that contains "another conversation" is treated as a conflict, and any other message
    // is shown as the problem.
    fun save(newHandle: String, clear: Boolean) {
        saving = true
        chatStore.setHandle(s, newHandle) { err ->
            saving = false
            when {
                err == null -> onDone()
                err.contains("another conversation") -> conflict = newHandle
                else -> problem = err
            }
        }
    }

    // Tapping outside does nothing while saving, so the dialog stays open until the store replies.
    Dialog(onDismissRequest = { if (!saving) onDone() }) {
        Surface(shape = RoundedCornerShape(20.dp), color = colors.surfaceContainerHigh) {
            Column(Modifier.padding(22.dp)) {
                Text("Conversation handle", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Another agent can find and purpose this conversation by its handle. Only an agent on your own agents can be addressed by one.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant
                )
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "@",
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.onSurfaceVariant
                    )
                    Spacer(Modifier.width(4.dp))
                    OutlinedTextField(
                        handle,
                        {
                            // Every keystroke trims and lowercases the text, so "  Foo " becomes
                            // "foo".
                            handle = it.trim().lowercase()
                            problem = ""
                            // A recorded conflict survives only while the text still equals the
                            // rejected handle.
                            if (conflict != handle) conflict = ""
                        },
                        enabled = !saving,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        singleLine = true,
                        isError = format.isNotEmpty(),
                        label = { Text("handle") },
                        placeholder = { Text(suggestionSeed) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false
                        )
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Priority order: store error, format problem, taken handle, empty field meaning
                // clear, and otherwise the format hint.
                val note = when {
                    problem.isNotEmpty() -> problem
                    format.isNotEmpty() -> format
                    // taken is null when known comes only from a store conflict, which is why the
                    // generic wording is the fallback.
                    known -> "@$handle is taken by “${taken?.title ?: "another conversation"}”."
                    handle.isEmpty() -> "Clear the handle so this conversation can no longer be addressed."
                    else -> "3–32 lowercase letters, digits, _ or -, starting with a letter."
                }
                // The colour follows the same priority, and only store errors get the error
                // colour.
                val noteColor = when {
                    problem.isNotEmpty() -> colors.error
                    format.isNotEmpty() || known -> CollabWarning
                    else -> colors.outline
                }
                Text(note, style = MaterialTheme.typography.bodySmall, color = noteColor)
                // The row appears only for a taken handle; tapping it replaces the text with the
                // suggestion and drops the conflict.
                if (known) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.secondaryContainer.copy(alpha = 0.5f))
                            .clickable(enabled = !saving) { handle = suggestionSeed; conflict = "" }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            AgIcons.Star,
                            null,
                            tint = colors.secondary,
                            modifier = Modifier.size(16.dp)
                        )
                        Text(
                            "Use @$suggestionSeed instead",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.secondary
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The button shows only when a handle already exists; it empties the field
                    // first, so save receives the empty string with clear set.
                    if (current.isNotEmpty()) {
                        TextButton(
                            { if (!saving) { handle = ""; save(handle, clear = true) } },
                            enabled = !saving
                        ) { Text("Clear handle") }
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton({ if (!saving) onDone() }, enabled = !saving) { Text("Cancel") }
                    Spacer(Modifier.width(6.dp))
                    // Enabled by canSave, and the label becomes an ellipsis while the save is in
                    // flight.
                    Button({ save(handle, clear = false) }, enabled = canSave) {
                        Text(if (saving) "…" else "Save")
                    }
                }
            }
        }
    }
}
