/*
 * Holds one task event record, where every field except the numeric id may be null.
 */
package com.renralio.mob.data

data class TaskEvent(
    val id: Long,
    val type: String?,
    val message: String?,
    val messageId: String?,
    val role: String?,
    val status: String?,
    val activity: Activity?,
    val question: Question?,
    val usage: Usage?,
    val timestamp: String?,
)
