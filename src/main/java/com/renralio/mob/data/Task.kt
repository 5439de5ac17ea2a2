/*
 * Describes a task within a session, including its status, timing, usage and queue state; rev,
 * origin and seq default to null, so callers may leave them out.
 */
package com.renralio.mob.data

data class Task(
    val id: String,
    val sessionId: String,
    val runner: String?,
    val prompt: String?,
    val model: String?,
    val effort: String?,
    val status: String,
    val eventId: Long?,
    val attachments: List<String>?,
    val createdAt: String?,
    val updatedAt: String?,
    val startedAt: String?,
    val finishedAt: String?,
    val usage: Usage?,
    val error: String?,
    val queuePosition: Int?,
    val queueReason: String?,
    val waiting: Boolean?,
    val rev: Long? = null,
    val origin: TaskOrigin? = null,
    val seq: Long? = null,
) {
    /**
     * Defers to Status.terminal, so the rule for which statuses are terminal is kept there.
     */
    val isTerminal: Boolean get() = Status.terminal(status)
}
