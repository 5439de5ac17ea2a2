package com.renralio.mob.data

/**
 * One activity item of a task. Beyond the identifying fields, every
 * field is optional and only filled for the kinds that use it.
 */
data class Activity(
    val id: String,
    val taskId: String,
    val kind: String,
    val status: String,
    val title: String,
    val server: String?,
    val tool: String?,
    val arguments: Map<String, Any>?,
    val command: String?,
    val exitCode: Int?,
    val text: String?,
    val truncated: Boolean?,
    val error: String?,
    val images: List<String>?,
    val items: List<PlanItem>?,
    val changes: List<FileChange>?,
    val startedAt: String?,
    val updatedAt: String?,
)
