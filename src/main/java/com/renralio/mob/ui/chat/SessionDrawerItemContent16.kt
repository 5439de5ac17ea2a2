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
    private val desktopsDelegate: State<Map<String, DesktopInfo>>,
    private val onClose: Function0<Unit>,
    private val currentIdDelegate: State<String>,
    private val renamingDelegate: MutableState<Session?>,
    private val archivingDelegate: MutableState<Session?>,
    private val deletingDelegate: MutableState<Session?>,
    private val closingDesktopDelegate: MutableState<Pair<Session, DesktopInfo>?>,
) {
    @Composable
    public fun invoke(const: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at index is not a Session.
        val session = items[index] as Session
        val currentId = currentIdDelegate.value
        // A missing entry leaves info null, and the row is still drawn without desktop details.
        val info = desktopsDelegate.value[session.id]

        SessionRow(
            session = session,
            isActive = session.id == currentId,
            desktop = info,
            perSession = perSession,
            appState = appState,
            onRename = remember(session) {
                SessionDrawerRenameAction(
                    session = session,
                    renamingDelegate = renamingDelegate,
                )
            },
            onArchive = remember(session) {
                SessionDrawerArchiveAction(
                    session = session,
                    archivingDelegate = archivingDelegate,
                )
            },
            onDelete = remember(session) {
                SessionDrawerDeleteAction(
                    session = session,
                    deletingDelegate = deletingDelegate,
                )
            },
            onCloseDesktop = remember(session, desktopsDelegate) {
                SessionDrawerClosingDesktopAction(
                    session = session,
                    desktopsDelegate = desktopsDelegate,
                    closingDesktopDelegate = closingDesktopDelegate,
                )
            },
            onClose = remember(onClose) { SessionDrawerCloseAction(onClose = onClose) },
        )
        return
    }
}
