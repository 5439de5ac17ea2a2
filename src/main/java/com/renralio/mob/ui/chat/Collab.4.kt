/*
 * Draws a scrollable list of sessions for a mention picker, with a section header each time the
 * list switches between sessions that have a handle and sessions without one. Tapping a row with a
 * handle calls onSelect. Tapping a row without one writes that session into the shared state
 * instead, so the caller learns of the pick in two different ways. Archived rows can't be tapped.
 * They offer buttons that call ChatStore to unarchive the session or to pass its handle to the
 * session matching currentSessionId. Headers follow list order, so a list that mixes the two kinds
 * repeats its headers.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.Session
import com.renralio.mob.viewmodel.ChatStore

// Body of the mention picker's scrollable list, which draws one row per session
// with its handle, title and archive state.
@Composable
private fun MentionPickerList(
    list: List<Session>,
    scheme: ColorScheme,
    onSelect: (Session) -> Unit,
    state: MutableState<Session>,
    store: ChatStore,
    currentSessionId: String?
) {
                // Capping the height at 260dp makes a long list scroll inside the picker rather
                // than push the rest of the layout.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 4.dp),
                ) {
                    // Null means no row has been drawn yet, so the first row always gets a header.
                    // For example, handles [a, null, b] produce the headers Agents, Conversations,
                    // Agents.
                    var prevHadHandle: Boolean? = null
                    for (session in list) {
                        val isAgent = session.handle != null
                        // A section header starts the list and every change between agents and conversations.
                        if (prevHadHandle == null || prevHadHandle != isAgent) {
                            Text(
                                if (isAgent) "Agents" else "Conversations",
                                style = MaterialTheme.typography.labelSmall,
                                color = scheme.onSurfaceVariant,
                                modifier = Modifier.padding(start = 12.dp, top = 6.dp, bottom = 2.dp),
                            )
                        }
                        prevHadHandle = isAgent
                        // The archived flag is nullable, and only an explicit true counts; null is
                        // treated as not archived.
                        val archived = session.archived == true
                        // Archived sessions stay listed but greyed and not clickable;
                        // they offer restore buttons instead.
                        val sess = session
                        // Keying remember on the session, onSelect and state keeps one click
                        // lambda per row across recompositions until one of those changes.
                        val onPick = remember(sess, onSelect, state) {
                            {
                                // Sessions with a handle go to the callback, while the others only
                                // update state and leave any reaction to whoever observes it.
                                if (sess.handle != null) {
                                    onSelect(sess)
                                } else {
                                    state.value = sess
                                }
                            }
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !archived, onClick = onPick)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A weight of 1f gives the text column the width left over, so the
                            // Restore buttons stay at the row's end and long titles ellipsize.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    buildAnnotatedString {
                                        if (sess.handle != null) {
                                            // The handle is set in semibold monospace and followed
                                            // by two spaces before the title.
                                            withStyle(SpanStyle(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)) {
                                                append("@${sess.handle}  ")
                                            }
                                        }
                                        append(sess.displayTitle)
                                    },
                                    color = if (archived) scheme.outline else scheme.onSurface,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The subtitle joins the non-null parts with " · ". These are the
                                // first six characters of the id for sessions without a handle,
                                // the runner label or the raw runner string when the lookup has no
                                // entry, and "archived". For example, id "abcdef123" with no
                                // runner, archived, reads "abcdef · archived".
                                Text(
                                    listOfNotNull(
                                        if (sess.handle == null) sess.id.take(6) else null,
                                        sess.runner?.let { RUNNER_LABELS[it] ?: it },
                                        if (archived) "archived" else null,
                                    ).joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = scheme.outline,
                                )
                            }
                            if (archived) {
                                val restoreHandle = sess.handle
                                // Restore only clears the archived flag through the store and
                                // leaves the handle as it is.
                                val onRestore = remember(sess, store) { { store.setArchived(sess, false) } }
                                TextButton(onClick = onRestore) { Text("Restore") }
                                // This second button appears only for archived sessions with a
                                // handle, and only while a current session id is known.
                                if (restoreHandle != null && currentSessionId != null) {
                                    val onRestoreHere = remember(sess, currentSessionId, store) {
                                        {
                                            val live = currentSessionId
                                            // The current session is looked up in the store's
                                            // session list at click time. If it is no longer
                                            // there, the click does nothing.
                                            val target = store.sessions.value.firstOrNull { it.id == live }
                                            if (target != null) store.setHandle(target, restoreHandle, true)
                                        }
                                    }
                                    // The label names the handle that would be set on the current
                                    // session.
                                    TextButton(onClick = onRestoreHere) { Text("Give @${restoreHandle} here") }
                                }
                            }
                        }
                    }
                }
}
