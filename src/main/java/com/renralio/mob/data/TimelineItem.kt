/*
 * Models each timeline entry as one of a closed set of immutable data variants, each carrying a
 * string id plus its message, task, question or activities; because the interface is sealed, a
 * when over it can cover every variant without an else branch.
 */
package com.renralio.mob.data

/**
 * Every variant must supply id; data-class equality compares all fields, so two items sharing an
 * id but differing in payload are unequal.
 */
sealed interface TimelineItem { val id: String

    /** Group of consecutive activities. */
    data class Group(override val id: String, val activities: List<Activity>) : TimelineItem

    /** A user prompt together with the task it started, if any. */
    data class User(override val id: String, val message: Message, val task: Task?) : TimelineItem

    /** A question put to the user. */
    data class Ask(override val id: String, val question: Question) : TimelineItem

    /** A task waiting in the queue. */
    data class Queued(override val id: String, val task: Task) : TimelineItem

    /** The agent's response. */
    data class Assistant(override val id: String, val message: Message) : TimelineItem

    /** A task in progress, with its latest activity and whether it is waiting. */
    data class Working(override val id: String, val task: Task, val latest: Activity?, val waiting: Boolean) : TimelineItem

    /** Closing row for a task. */
    data class Footer(override val id: String, val task: Task) : TimelineItem

    /** A run of activity steps. */
    data class Steps(override val id: String, val activities: List<Activity>) : TimelineItem
}
