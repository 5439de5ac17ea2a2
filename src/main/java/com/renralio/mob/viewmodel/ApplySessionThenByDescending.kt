/*
 * Breaks ties of a base session comparator by most recently updated first.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.Session

private class ApplySessionThenByDescending(
    private val base: Comparator<Session>,
) : Comparator<Session> {
    override fun compare(a: Session, b: Session): Int {
        base.compare(a, b).let { if (it != 0) return it }
        // A null updatedAt compares as empty text and so sorts last.
        return compareValues(b.updatedAt.orEmpty(), a.updatedAt.orEmpty())
    }
}
