/*
 * Sends a steering prompt for a task and reloads; the finally block clears sending and reports ok
 * to done even when a call throws.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.SteerRequest
import com.renralio.mob.data.Task
import com.renralio.mob.data.orThrow
import kotlin.jvm.internal.Ref

internal suspend fun ChatStore.runSteer(
    task: Task,
    prompt: String,
    ok: Ref.BooleanRef,
    done: (Boolean) -> Unit,
    client: ApiClient,
) {
    try {
        client.api.steerTask(task.id, SteerRequest(prompt)).orThrow()
        // Set before reload, so done gets true even if reload throws.
        ok.element = true
        reload()
    } finally {
        _sending.value = false
        done(ok.element)
    }
}
