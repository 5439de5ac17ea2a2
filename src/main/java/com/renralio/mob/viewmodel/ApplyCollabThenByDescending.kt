/*
 * Wraps a base comparator and breaks its ties by newest creation time first.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.CollabRequest

private class ApplyCollabThenByDescending(
    private val base: Comparator<CollabRequest>,
) : Comparator<CollabRequest> {
    override fun compare(a: CollabRequest, b: CollabRequest): Int {
        base.compare(a, b).let { if (it != 0) return it }
        // A missing createdAt becomes empty text, so it sorts last; times compare as plain
        // strings.
        return compareValues(b.createdAt.orEmpty(), a.createdAt.orEmpty())
    }
}
