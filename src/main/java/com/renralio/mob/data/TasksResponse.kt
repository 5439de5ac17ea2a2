/*
 * Wraps a list of tasks, which may be null rather than empty.
 */
package com.renralio.mob.data

data class TasksResponse(
    val tasks: List<Task>?,
)
