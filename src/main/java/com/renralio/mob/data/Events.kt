/*
 * Wraps an OkHttp server-sent events connection as a Flow of SseEvent, optionally resuming from a
 * Last-Event-ID. Listener callbacks push into the callbackFlow channel: an "open" marker on
 * connect, then each event with its type defaulting to "message". A normal close or a failure ends
 * the flow, and stopping collection cancels the source.
 */
package com.renralio.mob.data

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import java.io.IOException

/**
 * Type of the marker event emitted once the stream opens.
 */
const val OPEN = "open"

/**
 * A long-lived SSE subscription as a cold Flow. Failures close the Flow with the cause.
 */
fun OkHttpClient.sse(url: String, lastEventId: String? = null): Flow<SseEvent> = callbackFlow {
    val request = Request.Builder().url(url).header("Accept", "text/event-stream").apply {
        if (lastEventId != null) header("Last-Event-ID", lastEventId)
    }.build()
    val source = EventSources.createFactory(this@sse).newEventSource(request, object : EventSourceListener() {
        override fun onOpen(eventSource: EventSource, response: Response) {
            // A marker so the consumer knows the subscription is now live.
            trySend(SseEvent(null, OPEN, ""))
        }
        override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
            trySend(SseEvent(id, type ?: "message", data))
        }
        override fun onClosed(eventSource: EventSource) { close() }
        override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
            // The failure cause prefers the thrown error, then an HTTP status error built from the
            // response, then a generic IOException.
            close(t ?: response?.let { HttpStatusException(it.code, "HTTP ${it.code}") } ?: IOException("Connection failed"))
        }
    })
    // This suspends until collection stops, then cancels the source. The unlimited buffer means
    // trySend never drops an event for lack of room.
    awaitClose { source.cancel() }
}.buffer(Channel.UNLIMITED)
