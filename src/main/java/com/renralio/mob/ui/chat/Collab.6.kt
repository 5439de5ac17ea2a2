/*
 * Renders a message as Compose Text in which the segments that mentionSegments pairs with a known
 * session become clickable links, while the other segments are appended unchanged. The session
 * lists and the current id are collected as state, so the text is rebuilt whenever any of them
 * changes. A click calls chat.open with the linked session's id.
 */
package com.renralio.mob.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import com.renralio.mob.data.mentionSegments
import com.renralio.mob.viewmodel.AppState

/** 将文本中的 @提及 渲染为可点击链接，点击后打开对应会话。 */
@Composable
fun MentionText(
    text: String,
    appState: AppState,
    color: Color,
    modifier: Modifier = Modifier
) {
    val chat = appState.chat
    // Each collectAsState subscription triggers recomposition, and so a rebuilt annotated string,
    // when the sessions, the archived list or the current id change.
    val sessions by chat.sessions.collectAsState()
    val archived by chat.archived.collectAsState()
    val currentId by chat.currentId.collectAsState()
    // 活跃与已归档会话合并，按 id 去重。
    val known = (sessions + (archived ?: emptyList())).distinctBy { it.id }
    // All links share one style: semibold, with the passed colour at 20% alpha as the background,
    // so the highlight follows whatever colour the caller supplies.
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            fontWeight = FontWeight.SemiBold,
            background = color.copy(alpha = 0.2f)
        )
    )
    val annotated = buildAnnotatedString {
        for (segment in mentionSegments(text, known, currentId)) {
            val session = segment.session
            // A segment with no session is plain text and gets no link annotation.
            if (session == null) {
                append(segment.text)
            } else {
                // The listener is remembered per chat and session pair, so recompositions reuse it
                // until either key changes.
                val listener = remember(chat, session) {
                    LinkInteractionListener { chat.open(session.id) }
                }
                // The session id also serves as the link tag, and the visible text colour still
                // comes from the color argument of Text.
                withLink(LinkAnnotation.Clickable(session.id, linkStyles, listener)) {
                    append(segment.text)
                }
            }
        }
    }
    Text(annotated, modifier = modifier, color = color)
}
