/*
 * Shows a mention picker above the chat input whenever the typed text holds a mention query,
 * listing matching sessions from both the active and archived lists. Tapping a row with a handle
 * hands that session straight to onPick. A session without one is first parked in pending, which
 * swaps the list for its sheet, or, with neither a handle nor a title, a small prompt that
 * collects a handle. Saving writes the
 * handle through chat.setHandle before the session is passed on. Both pending and the draft are
 * keyed on text, so any edit to the input discards an unfinished prompt.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renralio.mob.data.CollabRequest
import com.renralio.mob.data.Message
import com.renralio.mob.data.Session
import com.renralio.mob.data.Task
import com.renralio.mob.data.peerParts
import com.renralio.mob.data.requestStatusText
import com.renralio.mob.ui.common.Markdown
import com.renralio.mob.viewmodel.AppState
import com.renralio.mob.viewmodel.ChatStore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MentionPicker(appState: AppState, text: String, current: String?, onPick: (Session) -> Unit) {
    // When mentionQuery finds no query, the composable returns before collecting any state, so
    // nothing is drawn and no archived load is launched.
    val query = com.renralio.mob.data.mentionQuery(text) ?: return
    val chat = appState.chat
    // Both flows are collected so the picker recomposes when either list changes. The archived
    // value can be null, which is why orEmpty is used when merging.
    val sessions by chat.sessions.collectAsState()
    val archived by chat.archived.collectAsState()
    // Load archived sessions so they can be mentioned too.
    LaunchedEffect(Unit) { chat.loadArchived() }
    // Session waiting for a handle before it is mentioned.
    val pendingState = remember(text) { mutableStateOf<Session?>(null) }
    var pending by pendingState
    // The last error in naming the pending session, shown on its sheet.
    val handleError = remember(text) { mutableStateOf("") }
    // Keyed on text like pending, so the draft is cleared whenever the input changes.
    var handleDraft by remember(text) { mutableStateOf("") }
    // distinctBy keeps the first occurrence, so a session present in both lists is taken from the
    // active list rather than the archived one.
    val all = (sessions + archived.orEmpty()).distinctBy { it.id }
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
            // A titled session is offered its suggested handle or a mention by its ID; one with
            // neither handle nor title has its handle typed.
            if (!target.title.isNullOrEmpty()) {
                MentionPickerSheet(target, colors, suggested.ifEmpty { null }, chat, { pending = null; onPick(it) }, handleError, pendingState)
            } else Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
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
        MentionPickerList(candidates, colors, onPick, pendingState, chat, current)
    }
}

/*
 * Renders collaboration requests in two places: a compact strip of open requests and a detail
 * dialog for one request. Tapping a strip row writes that request into the caller-owned selected
 * state. RequestSheet shows a single request and closes only through its onClose callback. Its
 * Stop button calls ChatStore.cancelRequest before closing, and the strip can hide ended requests on
 * this screen only.
 */
/**
 * Lists open requests as tappable rows, at most three at once, with an OK button on each ended
 * request to hide it.
 */
@Composable
internal fun CollabStrip(
    open: List<CollabRequest>,
    store: ChatStore,
    selected: MutableState<CollabRequest?>,
    modifier: Modifier = Modifier,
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
            modifier = modifier,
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
    request: CollabRequest,
    onClose: () -> Unit
) {
    // Tapping outside the dialog or pressing Close both call onClose, so the caller must clear its
    // own state for the dialog to go away.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("${request.fromName} → ${request.toName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Status: ${requestStatusText(request.status)}", style = MaterialTheme.typography.bodySmall)
                // The request's own conversation.
                Column(Modifier.height(220.dp).verticalScroll(rememberScrollState())) {
                    // The fixed 220dp scrolling box keeps a long conversation from stretching the
                    // dialog, and error turns are drawn in red.
                    request.thread.orEmpty().forEach { turn ->
                        Text(
                            "${turn.from ?: turn.kind}: ${turn.text}",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (turn.kind == "error") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
                // This is only a hint; the dialog offers no way to answer from here.
                if (request.needsUser) {
                    Text("Needs your decision — reply in the chat to continue.",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        dismissButton = {
            if (!request.ended) {
                // Stop is shown only while the request has not ended. The dialog closes right
                // after the stop call, without waiting for the status to change.
                TextButton(onClick = { appState.chat.cancelRequest(request); onClose() }) {
                    Icon(Icons.Filled.Stop, contentDescription = null, tint = MaterialTheme.colorScheme.error,
                        modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Stop")
                }
            }
        }
    )
}

/*
 * Draws a step-result chat message as a stack of sender-attributed parts. PeerMessage collects the
 * collab requests and the live and archived sessions from the chat store. It passes them, together
 * with the task origin's deliveries and the message text, to peerParts, which splits the content
 * into parts. A part with a sender gets an avatar, a name that opens the sender's session when one
 * is known, an optional runner/label sub-line, a tinted Markdown body and a context line. Parts
 * without a sender fall back to an info row, and an empty split shows the raw text.
 */
/**
 * Renders a step-result message as one or more peer-attributed parts (name, runner/label, body and an
 * optional context line naming the request this part answers). Parts without a sender are shown as
 * plain indented text.
 */
@Composable
fun PeerMessage(task: Task?, message: Message, appState: AppState) {
    // Collecting these three flows with collectAsState makes the composable recompose whenever
    // requests or sessions change, so parts and session lookups always reflect current store
    // state.
    val store = appState.chat
    val collabRequests by store.collab.collectAsState()
    val sessions by store.sessions.collectAsState()
    val archived by store.archived.collectAsState()
    // A null archived list counts as empty. distinctBy keeps the first occurrence of each id, so a
    // live session wins over an archived copy with the same id, and senders whose session is
    // archived still resolve.
    val sessionList = (sessions + (archived ?: emptyList())).distinctBy { it.id }
    // Deliveries are null when there is no task or no origin. The split is recomputed on every
    // recomposition rather than remembered.
    val parts =
        peerParts(
            task?.origin?.deliveries,
            message.content,
            collabRequests, sessionList,
        )
    val colors = MaterialTheme.colorScheme
    if (parts.isEmpty()) {
        // No parts: keep the raw content visible.
        Text(
            message.content,
            modifier = Modifier.padding(start = 34.dp),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Returning here skips the column entirely. The 34dp start padding matches the indent used
        // for sender-less parts below.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        for (part in parts) {
            val senderId = part.senderId
            if (senderId != null) {
                // When the sender is in neither list, session is null: the name is not clickable
                // and the runner is left out of the sub-line.
                val session = sessionList.firstOrNull { it.id == senderId }
                // The tint depends only on the sender id, so every part from the same sender
                // shares the avatar-lane accent colour.
                val tint = agentColor(senderId)
                Row(Modifier.fillMaxWidth()) {
                    AgentAvatar(senderId, part.name)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight with fill = false lets a long name shrink and ellipsize
                            // without stretching, keeping the sub-line right beside it.
                            Text(
                                part.name,
                                modifier =
                                    Modifier
                                        .weight(1f, fill = false)
                                        .then(if (session != null) Modifier.clickable { openSession(store, session) } else Modifier),
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            // Runner and label sub-line; blank entries are left out.
                            val sub =
                                listOfNotNull(
                                    session?.runner?.let { RUNNER_LABELS[it] ?: it },
                                    part.label.takeIf { it.isNotEmpty() },
                                ).joinToString(" · ")
                            // For example, a runner missing from RUNNER_LABELS plus the label
                            // "plan" gives "<runner> · plan". With no session and an empty label,
                            // sub is empty and no second Text is emitted.
                            if (sub.isNotEmpty()) {
                                Text(
                                    sub,
                                    modifier = Modifier.padding(start = 6.dp),
                                    color = colors.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                )
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        // Modifier order matters here. clip comes before background so the tint
                        // has rounded corners. drawBehind paints a 2dp-wide, full-height bar in
                        // the full tint at the left edge. padding comes last so only the Markdown
                        // is inset, not the tint or the bar.
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(tint.copy(alpha = 0.08f))
                                    .drawBehind { drawRect(color = tint, size = Size(2.dp.toPx(), size.height)) }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Markdown(part.body)
                        }
                        part.context?.let {
                            // Shows which request this part answers.
                            Text(
                                "Re: $it",
                                modifier = Modifier.padding(top = 2.dp),
                                color = colors.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            } else {
                // Part without a sender — indented to the avatar lane so it aligns with the stack
                Row(Modifier.padding(start = 34.dp)) {
                    // The icon has a null content description, so it is treated as decorative.
                    Icon(Icons.Outlined.Info, null, modifier = Modifier.size(14.dp).padding(top = 1.dp), tint = colors.onSurfaceVariant)
                    Spacer(Modifier.width(6.dp))
                    // For example, context "deploy" with body "skipped" renders as Request
                    // “deploy”: skipped. Without a context, only the body is shown.
                    val ctx = part.context?.let { "Request “$it”: " } ?: ""
                    Text(ctx + part.body, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
