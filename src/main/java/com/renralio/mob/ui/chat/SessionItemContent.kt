/*
 * Builds one row of the session list for a lazy list index. It casts the item to Session, marks
 * the row current when its id equals currentId, and looks up the row's desktop info by session id.
 * It then hands SessionRow five remembered action objects. Four of them carry the session together
 * with the shared renaming, archiving, deleting or closingDesktop state. Reading currentId.value
 * and desktops.value here makes the row recompose when either state changes.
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

/** Item content for the session list. */
class SessionItemContent(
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
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Every entry in items must be a Session, or this cast throws ClassCastException.
    val session = items[index] as Session
    val isCurrent = session.id == currentId.value
    val desktopInfo = desktops.value[session.id]
    // Keyed on the session, so the action is rebuilt only when a different or unequal session
    // lands at this slot.
    val onRename = remember(session) { SessionDrawerRenameAction(session, renaming) }
    val onArchive = remember(session) { SessionDrawerArchiveAction(session, archiving) }
    val onDelete = remember(session) { SessionDrawerDeleteAction(session, deleting) }
    // Also keyed on the desktops state object, since the action is built with it.
    val onCloseDesktop = remember(session, desktops) { CloseDesktopAction(session, desktops, closingDesktop) }
    // Holds no session, so only a change of onClose rebuilds it.
    val selectAction = remember(onClose) { CloseAction(onClose) }
    SessionRow(
      session, isCurrent, desktopInfo, perSession, appState,
      onRename, onArchive, onDelete, onCloseDesktop, selectAction,
    )
  }
}
