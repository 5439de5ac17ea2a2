/*
 * Creates a task from the prompt, then shows its session and refreshes the list. ok is set right
 * after creation, so done reports success even if a later reload throws.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.CreateTaskRequest
import kotlin.jvm.internal.Ref

internal suspend fun ChatStore.send(
    client: ApiClient,
    gen: Int,
    prompt: String,
    sessionId: String?,
    runner: String?,
    model: String?,
    effort: String?,
    attachments: List<String>?,
    mentions: List<String>?,
    ok: Ref.BooleanRef,
    done: (Boolean) -> Unit,
) {
    try {
        // Empty attachment and mention lists are sent as null.
        val task =
            client.api.createTask(
                CreateTaskRequest(
                    prompt = prompt,
                    sessionId = sessionId,
                    runner = runner,
                    model = model,
                    effort = effort,
                    attachments = attachments?.ifEmpty { null },
                    mentions = mentions?.ifEmpty { null },
                ),
            )
        ok.element = true
        if (gen != generation) return
        if (task.sessionId == _currentId.value) reload() else open(task.sessionId)
        loadSessions()
    } finally {
        // This runs on both success and failure, so the sending flag always clears and done is
        // always called.
        _sending.value = false
        done(ok.element)
    }
}
