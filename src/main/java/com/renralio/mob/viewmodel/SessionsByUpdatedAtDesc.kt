/*
 * Sorts sessions by updatedAt in descending order as plain strings; a null counts as empty and so
 * sorts last.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.Session
import kotlin.comparisons.compareValues

class SessionsByUpdatedAtDesc : Comparator<Session> {
    override fun compare(
        a: Session,
        b: Session,
    ): Int = compareValues(b.updatedAt ?: "", a.updatedAt ?: "")
}
