/*
 * Asks the drawer to close a conversation's desktop by writing the conversation into the shared
 * closingDesktop state. The desktops map is read when the action runs, so a desktop that closed
 * meanwhile asks nothing.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.renralio.mob.data.DesktopInfo
import com.renralio.mob.data.Session

internal class CloseDesktopAction(
    private val session: Session,
    private val desktops: State<Map<String, DesktopInfo>>,
    private val closingDesktop: MutableState<Session?>,
) : Function0<Unit> {
    override fun invoke() {
        if (desktops.value[session.id] != null) closingDesktop.value = session
    }
}
