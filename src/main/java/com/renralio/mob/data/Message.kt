package com.renralio.mob.data

/** A message in a conversation. */
data class Message(
    val id: String,
    val taskId: String,
    val role: String,
    val content: String,
    val createdAt: String?,
)
