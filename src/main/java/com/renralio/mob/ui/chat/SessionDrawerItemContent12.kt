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
        // This assumes every entry in items is a Session, and any other type throws
        // ClassCastException.
        val session = items[index] as Session
        // Reading .value during composition subscribes this row, so a change of current id or
        // desktop map recomposes it.
        val currentId = currentIdDelegate.value
        // This is null when the session has no desktop, and SessionRow then gets null. The
        // close-desktop action, by contrast, requires an entry.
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
