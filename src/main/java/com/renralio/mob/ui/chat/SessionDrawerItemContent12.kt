/*
 * Draws one row of a lazy session list. It looks up the Session at the given index, marks the row
 * active when its id equals the current id, and passes the session's desktop info, if any, to
 * SessionRow. Each row action is a small callable object that only writes the session into a
 * shared MutableState for renaming, archiving, deleting or closing a desktop, so that code
 * elsewhere can react to that state. The remember keys keep the same callback objects across
 * recompositions while the session is unchanged.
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

class SessionDrawerItemContent12(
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
        // This assumes every entry in items is a Session, and any other type throws
        // ClassCastException.
        val session = items[index] as Session
        // Reading .value during composition subscribes this row, so a change of current id or
        // desktop map recomposes it.
        // This is null when the session has no desktop, and SessionRow then gets null. The
        // close-desktop action, by contrast, requires an entry.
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
