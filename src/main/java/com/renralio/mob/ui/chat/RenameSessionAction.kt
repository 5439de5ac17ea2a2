/*
 * Asks the drawer to rename a conversation by writing it into the shared renaming state, which opens the rename dialog.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState

import com.renralio.mob.data.Session

internal class RenameSessionAction(
    private val session: Session,
    private val renaming: MutableState<Session?>,
) : Function0<Unit> {
    override fun invoke() {
        renaming.value = session
    }
}
