/*
 * Draws a step-result chat message as a stack of sender-attributed parts. PeerMessage collects the
 * collab requests and the live and archived sessions from the chat store. It passes them, together
 * with the task origin's deliveries and the message text, to peerParts, which splits the content
 * into parts. A part with a sender gets an avatar, a name that opens the sender's session when one
 * is known, an optional runner/label sub-line, a tinted Markdown body and a context line. Parts
 * without a sender fall back to an info row, and an empty split shows the raw text.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.Message
import com.renralio.mob.data.Task
import com.renralio.mob.data.peerParts
import com.renralio.mob.ui.common.Markdown
import com.renralio.mob.viewmodel.AppState

/**
 * Renders a step-result message as one or more peer-attributed parts (name, runner/label, body and an
 * optional context line naming the request this part answers). Parts without a sender are shown as
 * plain indented text.
 */
@Composable
fun PeerMessage(task: Task?, message: Message, appState: AppState) {
    // Collecting these three flows with collectAsState makes the composable recompose whenever
    // requests or sessions change, so parts and session lookups always reflect current store
    // state.
    val store = appState.chat
    val collabRequests by store.collab.collectAsState()
    val sessions by store.sessions.collectAsState()
    val archived by store.archived.collectAsState()
    // A null archived list counts as empty. distinctBy keeps the first occurrence of each id, so a
    // live session wins over an archived copy with the same id, and senders whose session is
    // archived still resolve.
    val sessionList = (sessions + (archived ?: emptyList())).distinctBy { it.id }
    // Deliveries are null when there is no task or no origin. The split is recomputed on every
    // recomposition rather than remembered.
    val parts =
        peerParts(
            task?.origin?.deliveries,
            message.content,
            collabRequests, sessionList,
        )
    val peer = MaterialTheme.colorScheme
    if (parts.isEmpty()) {
        // No parts: keep the raw content visible.
        Text(
            message.content,
            modifier = Modifier.padding(start = 34.dp),
            color = peer.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Returning here skips the column entirely. The 34dp start padding matches the indent used
        // for sender-less parts below.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        for (part in parts) {
            val senderId = part.senderId
            if (senderId != null) {
                // When the sender is in neither list, session is null: the name is not clickable
                // and the runner is left out of the sub-line.
                val session = sessionList.firstOrNull { it.id == senderId }
                // The tint depends only on the sender id, so every part from the same sender
                // shares the avatar-lane accent colour.
                val tint = agentColor(senderId)
                Row(Modifier.fillMaxWidth()) {
                    AgentAvatar(senderId, part.name)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight with fill = false lets a long name shrink and ellipsize
                            // without stretching, keeping the sub-line right beside it.
                            Text(
                                part.name,
                                modifier =
                                    Modifier
                                        .weight(1f, fill = false)
                                        .then(if (session != null) Modifier.clickable { openSession(store, session) } else Modifier),
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            // Runner and label sub-line; blank entries are left out.
                            val sub =
                                listOfNotNull(
                                    session?.runner?.let { RUNNER_LABELS[it] ?: it },
                                    part.label.takeIf { it.isNotEmpty() },
                                ).joinToString(" · ")
                            // For example, a runner missing from RUNNER_LABELS plus the label
                            // "plan" gives "<runner> · plan". With no session and an empty label,
                            // sub is empty and no second Text is emitted.
                            if (sub.isNotEmpty()) {
                                Text(
                                    sub,
                                    modifier = Modifier.padding(start = 6.dp),
                                    color = peer.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                )
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        // Modifier order matters here. clip comes before background so the tint
                        // has rounded corners. drawBehind paints a 2dp-wide, full-height bar in
                        // the full tint at the left edge. padding comes last so only the Markdown
                        // is inset, not the tint or the bar.
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(tint.copy(alpha = 0.08f))
                                    .drawBehind { drawRect(color = tint, size = Size(2.dp.toPx(), size.height)) }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Markdown(part.body)
                        }
                        part.context?.let {
                            // Shows which request this part answers.
                            Text(
                                "Re: $it",
                                modifier = Modifier.padding(top = 2.dp),
                                color = peer.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            } else {
                // Part without a sender — indented to the avatar lane so it aligns with the stack
                Row(Modifier.padding(start = 34.dp)) {
                    // The icon has a null content description, so it is treated as decorative.
                    Icon(Icons.Outlined.Info, null, modifier = Modifier.size(14.dp).padding(top = 1.dp), tint = peer.onSurfaceVariant)
                    Spacer(Modifier.width(6.dp))
                    // For example, context "deploy" with body "skipped" renders as Request
                    // “deploy”: skipped. Without a context, only the body is shown.
                    val ctx = part.context?.let { "Request “$it”: " } ?: ""
                    Text(ctx + part.body, color = peer.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
