/*
 * Asks the drawer to archive or restore a conversation by writing it into the shared archiving state, which opens the confirmation.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState

import com.renralio.mob.data.Session

internal class ArchiveSessionAction(
    private val session: Session,
    private val archiving: MutableState<Session?>,
) : Function0<Unit> {
    override fun invoke() {
        archiving.value = session
    }
}
