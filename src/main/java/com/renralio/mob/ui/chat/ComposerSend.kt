/*
 * What the composer's send button does. While a turn runs, the text steers it (when its runner
 * can be steered). Otherwise the text starts the next turn, with the images that finished
 * uploading, the runner, model and effort picked, and, with collaboration on, the conversations
 * it mentions. A mention of an archived or unknown agent stops the send and is shown instead. The
 * composer is cleared at the press and given back its text and images if the send fails.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renralio.mob.data.MentionProblem
import com.renralio.mob.data.Runner
import com.renralio.mob.data.resolveMentions
import com.renralio.mob.viewmodel.AppState
import com.renralio.mob.viewmodel.ChatStore

/**
 * Sends [message], the composer's text at the press. [ready] holds the ids of the uploaded images;
 * nothing is sent while one is still [uploading]. A new chat's picks (under [runnerKey] in the
 * turn preferences) are spent once its first turn is accepted.
 */
internal fun composerSend(
    canSteer: Boolean,
    chat: ChatStore,
    busy: Boolean,
    uploading: Boolean,
    collaboration: Boolean,
    model: String,
    effort: String,
    runner: Runner?,
    ready: List<String>,
    textState: MutableState<String>,
    sendingState: State<Boolean>,
    currentIdState: State<String?>,
    mentionedState: MutableState<Set<String>>,
    mentionProblemsState: MutableState<List<MentionProblem>>,
    efforts: List<String>,
    canOptions: Boolean,
    appState: AppState,
    message: String,
    runnerKey: String,
    attachments: SnapshotStateList<Attachment>,
) {
    val prompt = message.trim()
    // One press at a time, and no message without its images.
    if (prompt.isEmpty() || sendingState.value || uploading) return
    if (busy) {
        if (!canSteer) return
        textState.value = ""
        chat.steer(prompt) { ok -> if (!ok && textState.value.isEmpty()) textState.value = message }
        return
    }
    val current = currentIdState.value
    val (mentions, problems) = if (!collaboration) emptyList<String>() to emptyList() else {
        val all = (chat.sessions.value + chat.archived.value.orEmpty()).distinctBy { it.id }
        // Where the text can't be read for mentions, the conversations picked from the list still go.
        runCatching { resolveMentions(prompt, all, current, mentionedState.value) }
            .getOrElse { mentionedState.value.filter { it != current } to emptyList() }
    }
    if (problems.isNotEmpty()) {
        mentionProblemsState.value = problems
        return
    }
    val sent = attachments.toList()
    textState.value = ""
    attachments.clear()
    mentionedState.value = emptySet()
    mentionProblemsState.value = emptyList()
    val machine = appState.activeMachineId.value.orEmpty()
    chat.send(
        prompt,
        runner = runner?.name,
        model = model.takeIf { canOptions && it.isNotEmpty() },
        effort = effort.takeIf { canOptions && it in efforts },
        attachments = ready,
        mentions = mentions,
    ) { ok ->
        if (ok) {
            if (current == null) appState.clearTurnPrefs(machine, runnerKey)
        } else {
            // Give back what was typed, unless something new has been typed since.
            if (textState.value.isEmpty()) textState.value = message
            if (attachments.isEmpty()) attachments.addAll(sent)
        }
    }
}
