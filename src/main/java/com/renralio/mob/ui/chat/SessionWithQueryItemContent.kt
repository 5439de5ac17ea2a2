/*
 * Renders a session row exactly as SessionItemContent does, casting the item to Session, deriving
 * isCurrent and desktop info, and remembering per-session actions. It differs only in the select
 * action, which also carries the query state. Rename, archive, delete and close-desktop actions
 * each pair the session with the caller's shared MutableState. Reads of currentId.value and
 * desktops.value subscribe the row to those states.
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

/** Variant of [SessionItemContent] whose select action also receives the search query state. */
class SessionWithQueryItemContent(
  private val items: List<Any?>,
  private val perSession: Boolean,
  private val appState: AppState,
  private val desktops: State<Map<String, DesktopInfo>>,
  private val onClose: () -> Unit,
  private val currentId: State<String?>,
  private val renaming: MutableState<Session?>,
  private val archiving: MutableState<Session?>,
  private val deleting: MutableState<Session?>,
  private val closingDesktop: MutableState<Session?>,
  private val query: MutableState<String>,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Throws ClassCastException if the entry at index is not a Session.
    val session = items[index] as Session
    val isCurrent = session.id == currentId.value
    val desktopInfo = desktops.value[session.id]
    val onRename = remember(session) { SessionDrawerRenameAction(session, renaming) }
    val onArchive = remember(session) { SessionDrawerArchiveAction(session, archiving) }
    val onDelete = remember(session) { SessionDrawerDeleteAction(session, deleting) }
    // Rebuilt when either the session or the desktops state object changes.
    val onCloseDesktop = remember(session, desktops) { CloseDesktopAction(session, desktops, closingDesktop) }
    // Keyed only on onClose, so the action keeps the query state it was first built with until
    // onClose changes.
    val selectAction = remember(onClose) { CloseWithQueryAction(onClose, query) }
    SessionRow(
      session, isCurrent, desktopInfo, perSession, appState,
      onRename, onArchive, onDelete, onCloseDesktop, selectAction,
    )
  }
}
