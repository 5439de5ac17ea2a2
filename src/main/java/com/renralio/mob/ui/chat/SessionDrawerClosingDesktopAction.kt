/*
 * Records which session's desktop the user asked to close by writing the session and its desktop
 * info together into shared mutable state that other drawer code can observe.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.renralio.mob.data.DesktopInfo
import com.renralio.mob.data.Session

internal class SessionDrawerClosingDesktopAction(
    private val session: Session,
    private val desktops: State<Map<String, DesktopInfo>>,
    private val closingDesktop: MutableState<Pair<Session, DesktopInfo>?>,
) : Function0<Unit> {
    override fun invoke() {
        // The map is read when the action runs, not when it is built, and it must hold an entry
        // for session.id or !! throws NullPointerException.
        val info = desktops.value[session.id]!!
        closingDesktop.value = session to info
    }
}
