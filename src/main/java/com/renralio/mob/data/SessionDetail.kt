/*
 * Wraps one session with its tasks, activities and questions; the last five fields default to
 * null, so callers may leave them out.
 */
package com.renralio.mob.data

data class SessionDetail(
    val session: Session,
    val tasks: List<Task>?,
    val activities: List<Activity>?,
    val questions: List<Question>?,
    val rev: Long? = null,
    val full: Boolean? = null,
    val hasMore: Boolean? = null,
    val before: String? = null,
    val reset: Boolean? = null
)
