/*
 * Builds a single lazy-list row for a Session taken from items at the given index. It compares the
 * session id with the current id to set isActive, looks up optional desktop info, and hands both
 * to SessionRow. The rename, archive, delete and close-desktop callbacks each store the session,
 * or the session with its desktop, into a MutableState shared with the drawer, and remember caches
 * them per session so recomposition does not rebuild them. onClose is wrapped so that it stays
 * stable while the same callback is passed in.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.renralio.mob.data.DesktopInfo
import com.renralio.mob.data.Session
import com.renralio.mob.viewmodel.AppState

class SessionDrawerItemContent16(
    private val items: List<Any?>,
    private val perSession: Boolean,
    private val appState: AppState,
    private val desktops: State<Map<String, DesktopInfo>>,
    private val onClose: Function0<Unit>,
    private val currentId: State<String>,
    private val renaming: MutableState<Session?>,
    private val archiving: MutableState<Session?>,
    private val deleting: MutableState<Session?>,
    private val closingDesktop: MutableState<Pair<Session, DesktopInfo>?>,
) {
    @Composable
    public fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at index is not a Session.
        val session = items[index] as Session
        // A missing entry leaves info null, and the row is still drawn without desktop details.
        val info = desktops.value[session.id]

        SessionRow(
            session = session,
            isActive = session.id == currentId.value,
            desktop = info,
            perSession = perSession,
            appState = appState,
            onRename = remember(session) {
                SessionDrawerRenameAction(
                    session = session,
                    renaming = renaming,
                )
            },
            onArchive = remember(session) {
                SessionDrawerArchiveAction(
                    session = session,
                    archiving = archiving,
                )
            },
            onDelete = remember(session) {
                SessionDrawerDeleteAction(
                    session = session,
                    deleting = deleting,
                )
            },
            onCloseDesktop = remember(session, desktops) {
                SessionDrawerClosingDesktopAction(
                    session = session,
                    desktops = desktops,
                    closingDesktop = closingDesktop,
                )
            },
            onClose = remember(onClose) { SessionDrawerCloseAction(onClose = onClose) },
        )
    }
}
