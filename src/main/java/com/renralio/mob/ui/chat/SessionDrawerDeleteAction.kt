/*
 * Writes the session into the drawer's deleting state, so the delete confirmation opens for it.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState

import com.renralio.mob.data.Session

internal class SessionDrawerDeleteAction(
    private val session: Session,
    private val deleting: MutableState<Session?>,
) : Function0<Unit> {
    override fun invoke() {
        deleting.value = session
    }
}
