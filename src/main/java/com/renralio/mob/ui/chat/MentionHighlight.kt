/*
 * Rebuilds the field's display text from the segments that mentionSegments returns for the current
 * sessions and self. Only segments matched to a session are styled. The other segments are
 * appended as they are.
 */
package com.renralio.mob.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import com.renralio.mob.data.Session
import com.renralio.mob.data.mentionSegments

/**
 * Paints `@`-mentions of sessions in the composer field.
 *
 * Rendering only — `text` itself, including the literal `@`, is untouched,
 * so offsets map one to one.
 */
class MentionHighlight(
    private val sessions: List<Session>,
    private val self: String?,
    private val tint: Color,
) : VisualTransformation {

    override fun filter(text: AnnotatedString) = TransformedText(
        buildAnnotatedString {
            mentionSegments(text.text, sessions, self).forEach { segment ->
                if (segment.session == null) {
                    append(segment.text)
                } else {
                    // copy sets alpha to 0.20 outright rather than scaling it, so a tint at alpha
                    // 0.5 still gets a 0.20 background while the text keeps the full tint.
                    withStyle(
                        SpanStyle(color = tint, background = tint.copy(alpha = 0.20f)),
                    ) { append(segment.text) }
                }
            }
        },
        OffsetMapping.Identity,
    )
}
