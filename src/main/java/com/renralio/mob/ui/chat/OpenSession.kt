/*
 * Opens a conversation named in a message, live or archived, in the chat.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.data.Session
import com.renralio.mob.viewmodel.ChatStore

/** Shows [session] in the chat held by [store]. */
fun openSession(store: ChatStore, session: Session) = store.open(session.id)
