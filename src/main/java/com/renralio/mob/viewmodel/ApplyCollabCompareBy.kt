/*
 * Primary ordering for collaboration requests, comparing only their ended value; meant to sit
 * under a tie-breaker.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.CollabRequest

/** Ended requests sort after open ones. */
private class ApplyCollabCompareBy : Comparator<CollabRequest> {
    override fun compare(a: CollabRequest, b: CollabRequest): Int =
        compareValues(a.ended, b.ended)
}
