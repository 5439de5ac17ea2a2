/*
 * A coroutine launched at construction runs a reconnect loop: it seeds sessions through
 * client.api, then reads server-sent events, updates a local session map and calls the matching
 * MachineEvents callback for each event type. The last event id is carried across reconnects so
 * the stream resumes where it stopped. Ordinary failures and normal stream ends lead to a backoff
 * retry. Cancellation and unauthorized responses end the loop.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.CollabRequest
import com.renralio.mob.data.Machine
import com.renralio.mob.data.Queue
import com.renralio.mob.data.Session
import com.renralio.mob.data.isUnauthorized
import com.renralio.mob.data.parseDesktopEvent
import com.renralio.mob.data.readable
import com.renralio.mob.data.sse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Keeps one machine's /events stream open and forwards what it reports to
// [events]. The session list is seeded before the first connection and again
// whenever the server answers with "reset"; failed connections are retried
// with an exponential backoff capped at one minute.
class MachineWatcher(
    val machine: Machine,
    val client: ApiClient,
    scope: CoroutineScope,
    private val events: MachineEvents,
) {
    /**
     * Latest copy of each session by id, touched only inside the watcher's coroutine, by seed and
     * by the session events.
     */
    private val known: MutableMap<String, Session> = mutableMapOf()

    val job: Job = scope.launch {
        // Counts consecutive failed or ended connections; an open event resets it to zero, and it
        // sets the backoff length.
        var failures = 0
        // Id of the last event that carried one; it survives reconnects so the stream can resume,
        // and while it stays null each attempt reseeds first.
        var lastId: String? = null
        while (isActive) {
            try {
                if (lastId == null) seed(client)
                client.streamClient.sse(client.url("events"), lastId).collect { e ->
                    e.id?.let { lastId = it }
                    when (e.type) {
                        "open" -> {
                            Log.add("${machine.name}: events connected")
                            failures = 0
                            events.onLive(machine, true)
                        }
                        "session" -> runCatching {
                            // Payloads that fail to decode are dropped without any callback.
                            ApiClient.gson.fromJson(e.data, Session::class.java)
                        }.getOrNull()?.let { next ->
                            val prev = known.put(next.id, next)
                            // prev is the copy that put replaced, or null for an id not seen
                            // before.
                            events.onSession(machine, next, prev)
                        }
                        "session.deleted" -> runCatching {
                            ApiClient.gson.fromJson(e.data, Session::class.java)
                        }.getOrNull()?.let { gone ->
                            known.remove(gone.id)
                            events.onDeleted(machine, gone.id)
                        }
                        "queue" -> runCatching {
                            ApiClient.gson.fromJson(e.data, Queue::class.java)
                        }.getOrNull()?.let {
                            events.onQueue(machine, it.queued.orEmpty().size)
                        }
                        "settings" -> events.onSettings(machine)
                        "collab" -> runCatching {
                            ApiClient.gson.fromJson(e.data, CollabRequest::class.java)
                        }.getOrNull()?.let {
                            events.onCollab(machine, it)
                        }
                        "memory", "disk", "desktop" -> parseDesktopEvent(e.type, e.data)?.let {
                            events.onDesktopEvent(machine, it)
                        }
                        "reset" -> {
                            // The cursor is no longer known to the server: refetch everything.
                            Log.add("${machine.name}: events reset, refetching")
                            seed(client)
                            events.onReset(machine)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the job ends the loop instead of counting as a failure
                // and retrying.
                throw e
            } catch (e: Exception) {
                Log.error("${machine.name}: events failed: ${e.readable()}")
                if (e.isUnauthorized()) {
                    events.onLive(machine, false)
                    events.onUnauthorized(machine, client.token)
                    // Stops the watcher for good, with no further reconnects.
                    return@launch
                }
            }
            failures++
            events.onLive(machine, false)
            // Doubling from four seconds: failures 1, 2, 3 and 4 give 4, 8, 16 and 32 seconds, and
            // 5 or more give 64, capped to 60.
            val delayMs = minOf(60_000L, 2_000L shl minOf(failures, 5))
            delay(delayMs)
        }
    }

    private suspend fun seed(client: ApiClient) {
        // A failure here propagates to the loop's catch and is retried like a broken stream; a
        // null list counts as empty.
        val sessions = client.api.listSessions("all").sessions ?: emptyList()
        known.clear()
        for (session in sessions) {
            known.put(session.id, session)
        }
        events.onSeed(machine, sessions)
        // A failed queue fetch is ignored so it cannot abort seeding.
        runCatching { client.api.queue() }.getOrNull()?.let {
            events.onQueue(machine, it.queued.orEmpty().size)
        }
    }
}
