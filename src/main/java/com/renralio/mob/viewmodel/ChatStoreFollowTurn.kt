/*
 * Follows one task's event stream, resuming after the last seen event id and reconnecting with
 * growing delays while the task stays busy. Each pass rechecks generation and streamTask, so a
 * superseded follower exits, and an unauthorized error calls unauthorized and stops.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.Status
import com.renralio.mob.data.Task
import com.renralio.mob.data.isUnauthorized
import com.renralio.mob.data.readable
import com.renralio.mob.data.sse
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ChatStore.followTurn(gen: Int, task: Task, client: ApiClient): Unit = coroutineScope {
    val failures = Ref.IntRef()
    while (true) {
        if (!isActive || gen != generation || streamTask != task.id) return@coroutineScope
        // The resume point applies only when the current task is this one; otherwise the stream
        // replays from 0.
        val after = _detail.value?.current?.takeIf { it.id == task.id }?.eventId ?: 0L
        try {
            client.streamClient
                .sse(client.url("tasks/${task.id}/events?after=$after"))
                .collect(ChatStoreFollowTurnCollector(failures, task, this, gen, this@followTurn))
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            failures.element++
            Log.error("turn ${task.id.take(8)}: stream failed: ${e.readable()}")
            if (e.isUnauthorized()) {
                if (gen == generation) unauthorized()
                return@coroutineScope
            }
        }
        if (!isActive || streamTask != task.id) return@coroutineScope
        // Exponential back-off before reconnecting, capped at 30 seconds.
        delay(minOf(30_000L, 1_000L shl minOf(failures.element, 5)))
        val current = _detail.value?.current
        if (current == null || current.id != task.id || !Status.busy(current.status)) return@coroutineScope
    }
}
