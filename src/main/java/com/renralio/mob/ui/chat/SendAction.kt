/*
 * Packs every argument composerSend needs into a no-argument function object, so a send handler
 * can go wherever a () -> Unit is expected. Building the object captures the values. Invoking it
 * passes them, unchanged, to composerSend, which does all the work. Nothing is computed or checked
 * here, and one instance can be invoked any number of times.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renralio.mob.data.MentionProblem
import com.renralio.mob.data.Runner
import com.renralio.mob.viewmodel.AppState
import com.renralio.mob.viewmodel.ChatStore

/**
 * The Booleans, strings and lists are fixed when the instance is built. The MutableState, State
 * and SnapshotStateList fields are holders, so anything read through them is current at invoke
 * time.
 */
internal class SendAction(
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
     * Every argument is passed by name, so reordering composerSend's parameters cannot mix up two
     * values of the same type.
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
