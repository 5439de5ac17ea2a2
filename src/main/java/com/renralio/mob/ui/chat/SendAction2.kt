/*
 * Wraps the whole composer context into a () -> Unit callback that forwards to composerSend when
 * invoked. No logic lives here: the constructor only stores references, and each call hands the
 * same captured values to composerSend. The object can be handed to a UI element in place of a
 * lambda, and it keeps the same fields for as long as it lives.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renralio.mob.data.MentionProblem
import com.renralio.mob.data.Runner
import com.renralio.mob.viewmodel.AppState
import com.renralio.mob.viewmodel.ChatStore

/**
 * Plain values such as busy, uploading, model and effort are snapshots taken at construction. The
 * state holders and the attachments list are shared references, so their contents can change
 * between construction and invocation.
 */
private class SendAction2(
    private val canSteer: Boolean,
    private val chat: ChatStore,
    private val busy: Boolean,
    private val uploading: Boolean,
    private val collaboration: Boolean,
    private val model: String,
    private val effort: String,
    private val runner: Runner?,
    private val ready: List<String>,
    private val textState: androidx.compose.runtime.MutableState<String>,
    private val sendingState: State<Boolean>,
    private val currentIdState: State<String?>,
    private val mentionedState: androidx.compose.runtime.MutableState<Set<String>>,
    private val mentionProblemsState: androidx.compose.runtime.MutableState<List<MentionProblem>>,
    private val efforts: List<String>,
    private val canOptions: Boolean,
    private val appState: AppState,
    private val message: String,
    private val runnerKey: String,
    private val attachments: SnapshotStateList<Attachment>,
) : () -> Unit {
    /**
     * The declared return type is Unit, so composerSend must also return Unit for this override to
     * compile.
     */
    override fun invoke() = composerSend(
        canSteer = canSteer,
        chat = chat,
        busy = busy,
        uploading = uploading,
        collaboration = collaboration,
        model = model,
        effort = effort,
        runner = runner,
        ready = ready,
        textState = textState,
        sendingState = sendingState,
        currentIdState = currentIdState,
        mentionedState = mentionedState,
        mentionProblemsState = mentionProblemsState,
        efforts = efforts,
        canOptions = canOptions,
        appState = appState,
        message = message,
        runnerKey = runnerKey,
        attachments = attachments,
    )
}
