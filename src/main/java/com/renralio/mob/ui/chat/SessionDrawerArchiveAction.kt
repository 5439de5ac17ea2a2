/*
 * Writes the session into the drawer's archiving state, so the archive confirmation opens for it.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState

import com.renralio.mob.data.Session

internal class SessionDrawerArchiveAction(
    private val session: Session,
    private val archiving: MutableState<Session?>,
) : Function0<Unit> {
    override fun invoke() {
        archiving.value = session
    }
}
