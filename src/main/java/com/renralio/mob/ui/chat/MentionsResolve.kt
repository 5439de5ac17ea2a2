/*
 * Asks the shared mention logic whether it can split a text into mentions at all. The mention
 * patterns live in data/Collab.kt; where they can't be applied to a text, it is shown as typed,
 * without mention chips, rather than failing the screen that shows it.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.data.Session
import com.renralio.mob.data.mentionQuery
import com.renralio.mob.data.mentionSegments

/** Whether [text] splits into mention segments against [sessions], leaving out [self]. */
internal fun mentionsResolve(text: String, sessions: List<Session>, self: String?): Boolean =
    runCatching { mentionSegments(text, sessions, self) }.isSuccess

/** Whether [text] ends in an `@` query the mention picker can answer. */
internal fun mentionQueryOpen(text: String): Boolean =
    runCatching { mentionQuery(text) != null }.getOrDefault(false)
