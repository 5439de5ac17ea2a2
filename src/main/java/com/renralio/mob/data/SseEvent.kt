package com.renralio.mob.data

// One parsed server-sent event: optional id, event type and its data.
data class SseEvent(
    val id: String?,
    val type: String,
    val data: String,
)
