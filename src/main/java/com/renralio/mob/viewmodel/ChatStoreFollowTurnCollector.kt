/*
 * Handles each event streamed for a followed turn by logging it, decoding its JSON data as a
 * TaskEvent and passing it to the store.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.SseEvent
import com.renralio.mob.data.Task
import com.renralio.mob.data.TaskEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChatStoreFollowTurnCollector(
    private val failures: Ref.IntRef,
    private val task: Task,
    private val scope: CoroutineScope,
    private val gen: Int,
    private val store: ChatStore,
) : FlowCollector<SseEvent> {
    override suspend fun emit(sse: SseEvent) {
        // Every event zeroes the shared failure count, even one whose data later fails to decode.
        failures.element = 0
        if (sse.type == "open") Log.add("turn ${task.id.take(8)}: stream connected")
        // Data that fails to parse, or decodes to null, is dropped with no log line.
        val event = runCatching { ApiClient.gson.fromJson(sse.data, TaskEvent::class.java) }.getOrNull() ?: return
        // The log shows the first non-null of status, activity title and question text, else the
        // message cut to 80 characters.
        Log.add("turn ${task.id.take(8)} ${sse.type}: ${event.status ?: event.activity?.title ?: event.question?.text ?: event.message?.take(80).orEmpty()}")
        // Ignore events from a turn that belongs to an older generation.
        if (gen == store.generation) store.applyTaskEvent(task.id, sse.type, event)
    }
}
