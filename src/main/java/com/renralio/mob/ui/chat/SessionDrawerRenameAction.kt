/*
 * Writes the session into the drawer's renaming state, so the rename dialog opens for it.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState

import com.renralio.mob.data.Session

internal class SessionDrawerRenameAction(
    private val session: Session,
    private val renaming: MutableState<Session?>,
) : Function0<Unit> {
    override fun invoke() {
        renaming.value = session
    }
}
