/*
 * Shows a conversation's handle as a small tinted label, and provides a modal dialog to set,
 * change or clear that handle. The dialog merges the chat store's live and archived sessions and
 * leaves out the session being edited. It checks the typed handle for format with handleProblem
 * and against those other sessions' handles for collisions. Saving goes through
 * chatStore.setHandle, whose callback closes the dialog, records a conflict the store reports, or
 * shows the error text. A handle from suggestHandle that avoids the others' handles fills the
 * field at first and is offered as a one-tap replacement when the typed handle is taken; saving a
 * taken handle instead moves it here.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.renralio.mob.data.CollabRequest
import com.renralio.mob.data.MentionProblem
import com.renralio.mob.data.Session
import com.renralio.mob.data.handleProblem
import com.renralio.mob.data.mentionSegments
import com.renralio.mob.data.normalizeHandleInput
import com.renralio.mob.data.suggestHandle
import com.renralio.mob.viewmodel.AppState
import com.renralio.mob.viewmodel.ChatStore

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
 * offered instead, or the handle is moved here.
 */
@Composable
fun HandleDialog(appState: AppState, session: Session, onDone: () -> Unit) {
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
    val others = all.distinctBy { it.id }.filter { it.id != session.id }
    val current = session.handle ?: ""
    // Recomputed only when others changes, for example once archived sessions arrive, and it falls
    // back to an empty string when suggestHandle returns null.
    val suggestionSeed = remember(others) {
        suggestHandle(session.title, others.mapNotNull { it.handle }.toSet()) ?: ""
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
    fun save(newHandle: String, clear: Boolean, take: Boolean = false) {
        saving = true
        chatStore.setHandle(session, newHandle, take) { err ->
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
                    // flight. A taken handle is moved here: its holder is left without one.
                    Button({ save(handle, clear = false, take = known) }, enabled = canSave) {
                        Text(if (saving) "…" else if (known) "Move @$handle here" else "Save")
                    }
                }
            }
        }
    }
}

/*
 * Shows a conversation's agent handle as a settings row and edits it in a dialog.
 * `AgentHandleSection` keeps an `EditorState` only while the dialog is open. It passes the current
 * handle to `HandleDialog` as the starting text. The dialog validates input with `HandleRules`,
 * then calls `ChatStore.setHandle` and waits for its callback. If the callback reports the handle
 * as taken, the dialog shows a warning, and a second save sends `force` to move the handle here.
 * `saving` blocks repeat saves, cancel and outside dismissal until the callback arrives.
 */
// MARK: - Agent handle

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
                    Row(
                        Modifier.fillMaxWidth().background(CollabWarning.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(Icons.Filled.WarningAmber, contentDescription = null, modifier = Modifier.size(16.dp), tint = CollabWarning)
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

/*
 * Renders the sheet that asks how a session should be mentioned in chat, and returns the user's
 * choice through callbacks. The error and selection states belong to the caller and are only read
 * or written here. The naming button goes through requestHandle, which asks ChatStore to store the
 * handle. Its callback then passes an updated session to onGrant or writes the error into the
 * shared error state.
 */
/**
 * Content of the mention picker: asks whether to give the session a handle,
 * shows the last error, and offers to name the session, mention it by a
 * shortened ID, or cancel.
 */
@Composable
internal fun MentionPickerSheet(
    session: Session,
    scheme: ColorScheme,
    handle: String?,
    store: ChatStore,
    onGrant: (Session) -> Unit,
    errorState: androidx.compose.runtime.MutableState<String>,
    selectedState: androidx.compose.runtime.MutableState<Session?>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Give ${session.displayTitle} a handle?",
            overflow = TextOverflow.Ellipsis,
            maxLines = 2)
        Text("You and other agents can then mention it by name instead of its ID.",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // An empty string means there is no error to show.
        if (errorState.value.isNotEmpty()) {
            Text(errorState.value,
                color = scheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))
        // With a null handle, only the ID mention and Cancel are offered.
        if (handle != null) {
            Button(
                onClick = {
                    requestHandle(store, session, handle, onGrant, errorState)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Name it @$handle", overflow = TextOverflow.Ellipsis, maxLines = 1) }
        }
        // Stores nothing and passes the session to onGrant unchanged. The label uses the first six
        // characters of the ID, or the whole ID if it is shorter.
        OutlinedButton(
            onClick = { onGrant(session) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Mention as @${session.id.take(6)}") }
        // Cancel only clears the caller's selected session and leaves the error text as it is.
        TextButton(
            onClick = { selectedState.value = null },
            modifier = Modifier.align(Alignment.End),
        ) { Text("Cancel") }
    }
}

// Stores the handle; on success hands on the session with its new handle, otherwise shows the error.
private fun requestHandle(
    store: ChatStore, session: Session, handle: String,
    onGrant: (Session) -> Unit, errorState: androidx.compose.runtime.MutableState<String>
) {
    // The callback gets null on success or an error message. On success, onGrant receives a copy
    // with handle set, and the passed-in session stays unchanged.
    store.setHandle(session, handle) { err ->
        if (err == null) onGrant(session.copy(handle = handle))
        else errorState.value = err
    }
}

/*
 * Draws a scrollable list of sessions for a mention picker, with a section header each time the
 * list switches between sessions that have a handle and sessions without one. Tapping a row with a
 * handle calls onSelect. Tapping a row without one writes that session into the shared state
 * instead, so the caller learns of the pick in two different ways. Archived rows can't be tapped.
 * They offer buttons that call ChatStore to unarchive the session or to pass its handle to the
 * session matching currentSessionId. Headers follow list order, so a list that mixes the two kinds
 * repeats its headers.
 */
// Body of the mention picker's scrollable list, which draws one row per session
// with its handle, title and archive state.
@Composable
internal fun MentionPickerList(
    list: List<Session>,
    scheme: ColorScheme,
    onSelect: (Session) -> Unit,
    pendingState: MutableState<Session?>,
    store: ChatStore,
    currentSessionId: String?
) {
                // Capping the height at 260dp makes a long list scroll inside the picker rather
                // than push the rest of the layout.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 4.dp),
                ) {
                    // Null means no row has been drawn yet, so the first row always gets a header.
                    // For example, handles [a, null, b] produce the headers Agents, Conversations,
                    // Agents.
                    var prevHadHandle: Boolean? = null
                    for (session in list) {
                        val isAgent = session.handle != null
                        // A section header starts the list and every change between agents and conversations.
                        if (prevHadHandle == null || prevHadHandle != isAgent) {
                            Text(
                                if (isAgent) "Agents" else "Conversations",
                                style = MaterialTheme.typography.labelSmall,
                                color = scheme.onSurfaceVariant,
                                modifier = Modifier.padding(start = 12.dp, top = 6.dp, bottom = 2.dp),
                            )
                        }
                        prevHadHandle = isAgent
                        // The archived flag is nullable, and only an explicit true counts; null is
                        // treated as not archived.
                        val archived = session.archived == true
                        // Archived sessions stay listed but greyed and not clickable;
                        // they offer restore buttons instead.
                        // Keying remember on the session, onSelect and pendingState keeps one click
                        // lambda per row across recompositions until one of those changes.
                        val onPick = remember(session, onSelect, pendingState) {
                            {
                                // Sessions with a handle go to the callback, while the others only
                                // update state and leave any reaction to whoever observes it.
                                if (session.handle != null) {
                                    onSelect(session)
                                } else {
                                    pendingState.value = session
                                }
                            }
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !archived, onClick = onPick)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A weight of 1f gives the text column the width left over, so the
                            // Restore buttons stay at the row's end and long titles ellipsize.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    buildAnnotatedString {
                                        if (session.handle != null) {
                                            // The handle is set in semibold monospace and followed
                                            // by two spaces before the title.
                                            withStyle(SpanStyle(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)) {
                                                append("@${session.handle}  ")
                                            }
                                        }
                                        append(session.displayTitle)
                                    },
                                    color = if (archived) scheme.outline else scheme.onSurface,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The subtitle joins the non-null parts with " · ". These are the
                                // first six characters of the id for sessions without a handle,
                                // the runner label or the raw runner string when the lookup has no
                                // entry, and "archived". For example, id "abcdef123" with no
                                // runner, archived, reads "abcdef · archived".
                                Text(
                                    listOfNotNull(
                                        if (session.handle == null) session.id.take(6) else null,
                                        session.runner?.let { RUNNER_LABELS[it] ?: it },
                                        if (archived) "archived" else null,
                                    ).joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = scheme.outline,
                                )
                            }
                            if (archived) {
                                val restoreHandle = session.handle
                                // Restore only clears the archived flag through the store and
                                // leaves the handle as it is.
                                val onRestore = remember(session, store) { { store.setArchived(session, false) } }
                                TextButton(onClick = onRestore) { Text("Restore") }
                                // This second button appears only for archived sessions with a
                                // handle, and only while a current session id is known.
                                if (restoreHandle != null && currentSessionId != null) {
                                    val onRestoreHere = remember(session, currentSessionId, store) {
                                        {
                                            // The current session is looked up in the store's
                                            // session list at click time. If it is no longer
                                            // there, the click does nothing.
                                            val target = store.sessions.value.firstOrNull { it.id == currentSessionId }
                                            if (target != null) store.setHandle(target, restoreHandle, true)
                                        }
                                    }
                                    // The label names the handle that would be set on the current
                                    // session.
                                    TextButton(onClick = onRestoreHere) { Text("Give @${restoreHandle} here") }
                                }
                            }
                        }
                    }
                }
}

/*
 * Two composables report chat problems from the chat held by AppState. MentionProblemRow explains
 * an @mention that went nowhere and offers fixes through the chat's setArchived or setHandle, then
 * calls onFixed. CollabStrip collects the chat's collab flow and hands the requests still worth
 * showing to the strip's rows. It remembers which request has its RequestSheet open. Closing the
 * sheet clears the opened request.
 */
/**
 * One row for a mention that went nowhere, with the way out: un-archive the
 * agent, or hand the handle to the current session instead.
 */
@Composable
fun MentionProblemRow(
    appState: AppState,
    problem: MentionProblem,
    /** The current session, for the "Give @handle here" option. */
    current: String?,
    /** Called after a fix has been applied. */
    onFixed: () -> Unit,
) {
    val chat = appState.chat
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only Archived gets its own wording; every other MentionProblem variant shows the "no
        // agent" text.
        val text = when (problem) {
            is MentionProblem.Archived -> "@${problem.handle} is archived"
            else -> "No agent is called @${problem.handle}"
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
        // Fix buttons are offered only for an archived agent; any other problem shows text alone.
        if (problem is MentionProblem.Archived) {
            TextButton(
                onClick = {
                    chat.setArchived(problem.session, false)
                    onFixed()
                },
                content = { Text("Un-archive it") },
            )
            // If current is null or matches no listed session, here is null and the hand-over
            // button is not shown.
            val here = chat.sessions.value.find { it.id == current }
            if (here != null) {
                TextButton(
                    onClick = {
                        chat.setHandle(here, problem.handle, true)
                        onFixed()
                    },
                    content = { Text("Give @${problem.handle} here") },
                )
            }
        }
    }
}

/**
 * The open collaboration requests, shown as the compact strip, and the sheet
 * for the request that was opened from it.
 */
@Composable
fun CollabStrip(
    appState: AppState,
    modifier: Modifier = Modifier,
) {
    val chat = appState.chat
    val collab by chat.collab.collectAsState()
    val opened = remember { mutableStateOf<CollabRequest?>(null) }

    // Ended requests stay only while they still need the user; the strip's OK dismisses them.
    val visible = collab.filter { !it.ended || it.needsUser }
    // The sheet is composed apart from the strip, so it stays open even when no request is
    // visible.
    opened.value?.let { req ->
        // Render from the live copy of the request while it is still listed.
        val live = collab.find { it.id == req.id } ?: req
        RequestSheet(appState, live, { opened.value = null })
    }
    CollabStrip(visible, chat, opened, modifier.fillMaxWidth())
}

/*
 * Renders a message as Compose Text in which the segments that mentionSegments pairs with a known
 * session become clickable links, while the other segments are appended unchanged. The session
 * lists and the current id are collected as state, so the text is rebuilt whenever any of them
 * changes. A click calls chat.open with the linked session's id.
 */
/** Renders the @mentions in a text as links that open their conversations. */
@Composable
fun MentionText(
    text: String,
    appState: AppState,
    color: Color,
    modifier: Modifier = Modifier
) {
    val chat = appState.chat
    // Each collectAsState subscription triggers recomposition, and so a rebuilt annotated string,
    // when the sessions, the archived list or the current id change.
    val sessions by chat.sessions.collectAsState()
    val archived by chat.archived.collectAsState()
    val currentId by chat.currentId.collectAsState()
    // Live and archived conversations merged, one per id.
    val known = (sessions + (archived ?: emptyList())).distinctBy { it.id }
    // All links share one style: semibold, with the passed colour at 20% alpha as the background,
    // so the highlight follows whatever colour the caller supplies.
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            fontWeight = FontWeight.SemiBold,
            background = color.copy(alpha = 0.2f)
        )
    )
    val annotated = buildAnnotatedString {
        for (segment in mentionSegments(text, known, currentId)) {
            val session = segment.session
            // A segment with no session is plain text and gets no link annotation.
            if (session == null) {
                append(segment.text)
            } else {
                // The listener is remembered per chat and session pair, so recompositions reuse it
                // until either key changes.
                val listener = remember(chat, session) {
                    LinkInteractionListener { chat.open(session.id) }
                }
                // The session id also serves as the link tag, and the visible text colour still
                // comes from the color argument of Text.
                withLink(LinkAnnotation.Clickable(session.id, linkStyles, listener)) {
                    append(segment.text)
                }
            }
        }
    }
    Text(annotated, modifier = modifier, color = color)
}
