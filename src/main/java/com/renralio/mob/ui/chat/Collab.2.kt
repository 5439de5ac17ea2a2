/*
 * Shows a conversation's agent handle as a settings row and edits it in a dialog.
 * `AgentHandleSection` keeps an `EditorState` only while the dialog is open. It passes the current
 * handle to `HandleDialog` as the starting text. The dialog validates input with `HandleRules`,
 * then calls `ChatStore.setHandle` and waits for its callback. If the callback reports the handle
 * as taken, the dialog shows a warning, and a second save sends `force` to move the handle here.
 * `saving` blocks repeat saves, cancel and outside dismissal until the callback arrives.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.renralio.mob.data.Session
import com.renralio.mob.data.normalizeHandleInput
import com.renralio.mob.viewmodel.ChatStore

// MARK: - Agent handle

private val CollabWarning = Color(0xFFD97706)

/**
 * Renders the "Agent" group row and opens `HandleDialog` while `editor` is non-null; `onDismiss`
 * sets `editor` back to null to close it.
 */
@Composable
fun AgentHandleSection(store: ChatStore, session: Session) {
    var editor by remember { mutableStateOf<EditorState?>(null) }
    editor?.let { e ->
        HandleDialog(
            store = store,
            session = session,
            initial = e.handle,
            onDismiss = { editor = null },
        )
    }
    // ChatStore keeps no handle locks, so the lock is never shown.
    val locked = false
    SectionGroup("Agent") {
        // Keying the row on the handle makes Compose rebuild it when the handle changes instead of
        // reusing state from the old value.
        key(session.handle) {
            // The row stays clickable even when locked. Its click stores the current handle, or an
            // empty string when there is none; the dialog treats an empty string as "add" mode.
            MenuRow(
                label = session.handle?.let { "@$it" } ?: "Set handle…",
                leading = MenuRowIcon.Vector(Icons.Filled.AlternateEmail),
                trailing = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The lock only adds an icon and a 4dp gap before the Add/Change text; it
                        // disables nothing.
                        if (locked) {
                            Icon(
                                Icons.Filled.Lock,
                                contentDescription = "Locked",
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.width(4.dp))
                        }
                        Text(
                            if (session.handle != null) "Change" else "Add",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                },
                onClick = { editor = EditorState(session.handle ?: "") },
            )
        }
    }
}

/**
 * Holds the handle captured when the dialog opened; that value becomes the dialog's `initial`.
 */
private data class EditorState(
    val handle: String,
)

@Composable
private fun HandleDialog(
    store: ChatStore,
    session: Session,
    initial: String,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    /**
     * `remember` has no key, so the text starts from `initial` once per dialog opening and later
     * changes to `initial` do not overwrite typing.
     */
    var handleText by remember { mutableStateOf(initial) }
    var errorText by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Handle reported as taken, paired with the id of the conversation holding it.
    var taken by remember { mutableStateOf<Pair<String, String>?>(null) }

    /**
     * Computed once per session id. A Session names no parent, so the title alone suggests, and
     * `orEmpty` turns "no suggestion" into "", which hides the chip.
     */
    val suggestion = remember(session.id) {
        HandleRules.suggest(
            title = session.title,
            parentName = null,
        ).orEmpty()
    }
    /**
     * An empty field is not reported as a problem, so it is not shown in red; `canSave` still
     * refuses empty text.
     */
    val problem = if (handleText.isEmpty() || HandleRules.isValid(handleText)) "" else "Not a valid handle."
    /**
     * True only while the field matches the handle last reported as taken. Editing away hides the
     * warning, and typing the same handle back shows it again, because `taken` is never cleared.
     */
    val conflict = taken?.first == handleText
    // Null when the holder is no longer among the loaded conversations.
    val owner = if (conflict) store.sessions.value.firstOrNull { it.id == taken?.second } else null
    /**
     * With `initial` "build" and text "build", saving is off; with valid text "deploy" and no
     * pending save, it is on.
     */
    val canSave = !saving && problem.isEmpty() && handleText.isNotEmpty() && handleText != initial

    // Saves the handle; a taken handle is only moved away from its holder when [force] is set.
    fun save(value: String, force: Boolean) {
        saving = true
        errorText = ""
        store.setHandle(session, value, force) { error ->
            saving = false
            // ChatStore tells of a taken handle only in its error text; the holder is looked up
            // among the loaded conversations, "" when it isn't one of them.
            val takenBy = if (error?.contains("another conversation") == true)
                store.sessions.value.firstOrNull { it.handle == value }?.id ?: "" else null
            // `takenBy` is checked first, so a conflict wins over an error message. Only a
            // callback with neither closes the dialog.
            when {
                takenBy != null -> taken = value to takenBy
                error != null -> errorText = error
                else -> onDismiss()
            }
        }
    }

    /**
     * Back presses and outside taps do nothing while a save is pending.
     */
    Dialog(onDismissRequest = { if (!saving) onDismiss() }) {
        Surface(shape = MaterialTheme.shapes.extraLarge) {
            Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .background(scheme.primary.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.AlternateEmail, contentDescription = null, modifier = Modifier.size(18.dp), tint = scheme.primary)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (initial.isEmpty()) "Give this agent a handle" else "Change handle",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Joins the display title and the runner label with " · ", skipping nulls.
                        // An unknown runner appears under its raw value.
                        val sub = listOfNotNull(session.displayTitle, session.runner?.let { RUNNER_LABELS[it] ?: it }).joinToString(" · ")
                        Text(sub, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Each edit goes through `normalizeHandleInput` and clears the last save error.
                // The suffix counts the normalized length out of 32. The supporting text shows the
                // validation problem first, then the save error, then the usage hint.
                OutlinedTextField(
                    value = handleText,
                    onValueChange = {
                        handleText = normalizeHandleInput(it)
                        errorText = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    prefix = { Text("@", fontFamily = FontFamily.Monospace) },
                    placeholder = { Text("handle", fontFamily = FontFamily.Monospace) },
                    suffix = { Text("${handleText.length}/32", style = MaterialTheme.typography.labelSmall) },
                    supportingText = {
                        Text(problem.ifEmpty { errorText }.ifEmpty { "Lowercase letters, digits and -. Unique on this office computer." })
                    },
                    isError = problem.isNotEmpty() || errorText.isNotEmpty(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
                    textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
                )
                // The chip appears only when adding a first handle, a suggestion exists and the
                // field doesn't already hold it; tapping it replaces the text without normalizing
                // it.
                if (initial.isEmpty() && suggestion.isNotEmpty() && handleText != suggestion) {
                    SuggestionChip(
                        onClick = { handleText = suggestion },
                        label = { Text("Use @$suggestion", fontFamily = FontFamily.Monospace) },
                    )
                }
                Spacer(Modifier.height(8.dp))
                // A conflict replaces the usage note with a warning tinted in `CollabWarning`.
                if (conflict) {
                    val warn = CollabWarning
                    Row(
                        Modifier.fillMaxWidth().background(warn.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(Icons.Filled.WarningAmber, contentDescription = null, modifier = Modifier.size(16.dp), tint = warn)
                        Spacer(Modifier.width(8.dp))
                        // Falls back to the archived wording when the holder's id is not among the
                        // loaded conversations.
                        val who = owner?.let { "\"${it.displayTitle}\"" } ?: "an archived conversation"
                        Text(
                            "@${handleText} belongs to $who. Moving it leaves that conversation without a handle; its past requests keep their names.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else {
                    // Uses the typed handle only when it is non-empty and valid; otherwise the
                    // note shows the placeholder word "handle".
                    val note = "In another conversation, type @${handleText.takeIf { it.isNotEmpty() && problem.isEmpty() } ?: "handle"} to ask this agent for help. The title keeps describing its work."
                    Text(
                        note,
                        Modifier.fillMaxWidth().background(scheme.surfaceVariant, RoundedCornerShape(10.dp)).padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Offered only when the conversation already had a handle. It saves an empty value
                // without force, which becomes null in `save`.
                if (initial.isNotEmpty()) {
                    TextButton(onClick = { save("", false) }, enabled = !saving) {
                        Text("Remove @$initial", color = scheme.error)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onDismiss, enabled = !saving) { Text("Cancel") }
                    Spacer(Modifier.width(8.dp))
                    // Sends `conflict` as `force`. The first press on a taken handle goes without
                    // force and only reports the holder; pressing again, now labelled "Move",
                    // moves the handle here.
                    Button(onClick = { save(handleText, conflict) }, enabled = canSave) {
                        Text(if (conflict) "Move @$handleText here" else if (initial.isEmpty()) "Add" else "Save")
                    }
                }
            }
        }
    }
}
