/*
 * Groups one task with the messages, activities and questions kept alongside it.
 */
package com.renralio.mob.data

data class StoredTurn(
    val task: Task,
    val messages: List<Message>,
    val activities: List<Activity>,
    val questions: List<Question>,
)
