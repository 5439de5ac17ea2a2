/*
 * Only prompt is required; every other field defaults to null, so callers can omit it.
 */
package com.renralio.mob.data

data class CreateTaskRequest(
    val prompt: String,
    val sessionId: String? = null,
    val runner: String? = null,
    val model: String? = null,
    val effort: String? = null,
    val attachments: List<String>? = null,
    val mentions: List<String>? = null,
)
