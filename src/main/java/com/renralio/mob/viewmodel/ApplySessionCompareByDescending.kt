/*
 * Orders sessions pinned-first, where a null pinned counts as unpinned.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.Session

private class ApplySessionCompareByDescending : Comparator<Session> {
    override fun compare(a: Session, b: Session): Int =
        compareValues(b.pinned == true, a.pinned == true)
}
