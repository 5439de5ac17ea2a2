/*
 * Describes what is wrong with one mentioned handle; Archived also carries the session it matched.
 */
package com.renralio.mob.data

/** A mentioned handle that refers to an archived session or to no known session. */
sealed interface MentionProblem {
    val handle: String

    data class Archived(override val handle: String, val session: Session) : MentionProblem

    data class Unknown(override val handle: String) : MentionProblem
}
