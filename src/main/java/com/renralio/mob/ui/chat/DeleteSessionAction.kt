/*
 * Asks the drawer to delete a conversation by writing it into the shared deleting state, which opens the confirmation.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState

import com.renralio.mob.data.Session

internal class DeleteSessionAction(
    private val session: Session,
    private val deleting: MutableState<Session?>,
) : Function0<Unit> {
    override fun invoke() {
        deleting.value = session
    }
}
