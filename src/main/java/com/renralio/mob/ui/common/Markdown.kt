/*
 * Renders the Markdown agents write as Compose text: fenced code blocks, headings, list items,
 * quotes and paragraphs, with bold, italic, inline code and links inside them. Anything it doesn't
 * know stays as the plain text it was, so nothing an agent writes is lost.
 */
package com.renralio.mob.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** One block of a Markdown text. */
private sealed interface Block {
    data class Code(val text: String) : Block
    data class Heading(val level: Int, val text: String) : Block
    /** A list item; [mark] is "•" or the item's own number, such as "2.". */
    data class Item(val mark: String, val depth: Int, val text: String) : Block
    data class Quote(val text: String) : Block
    data class Paragraph(val text: String) : Block
}

private val HEADING = Regex("""^(#{1,6})\s+(.*)$""")
private val ITEM = Regex("""^(\s*)([-*+]|\d{1,3}[.)])\s+(.*)$""")
private val QUOTE = Regex("""^>\s?(.*)$""")
private val FENCE = Regex("""^\s*(```|~~~)""")
/** Inline spans: code, bold, italic and links, tried in that order at each position. */
private val INLINE = Regex("""`([^`]+)`|\*\*(.+?)\*\*|__(.+?)__|\*([^*\s][^*]*?)\*|_([^_\s][^_]*?)_|\[([^\]]+)\]\(([^)\s]+)\)""")

/** Splits [text] into blocks; lines of one paragraph keep their line breaks. */
private fun blocks(text: String): List<Block> {
    val out = mutableListOf<Block>()
    val para = mutableListOf<String>()
    fun flush() {
        if (para.isNotEmpty()) out.add(Block.Paragraph(para.joinToString("\n")))
        para.clear()
    }
    val lines = text.replace("\r\n", "\n").split('\n')
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val fence = FENCE.find(line)
        if (fence != null) {
            flush()
            val marker = fence.groupValues[1]
            val code = mutableListOf<String>()
            i++
            // An unclosed fence runs to the end of the text.
            while (i < lines.size && !lines[i].trimStart().startsWith(marker)) code.add(lines[i++])
            out.add(Block.Code(code.joinToString("\n")))
            i++
            continue
        }
        val heading = HEADING.find(line)
        val item = ITEM.find(line)
        val quote = QUOTE.find(line)
        when {
            line.isBlank() -> flush()
            heading != null -> { flush(); out.add(Block.Heading(heading.groupValues[1].length, heading.groupValues[2])) }
            item != null -> {
                flush()
                val mark = item.groupValues[2].let { if (it[0].isDigit()) it else "•" }
                out.add(Block.Item(mark, item.groupValues[1].length / 2, item.groupValues[3]))
            }
            quote != null -> { flush(); out.add(Block.Quote(quote.groupValues[1])) }
            else -> para.add(line)
        }
        i++
    }
    flush()
    return out
}

/** The inline spans of [text] styled; [code] tints inline code. */
private fun inline(text: String, code: Color, link: Color): AnnotatedString = buildAnnotatedString {
    var at = 0
    for (m in INLINE.findAll(text)) {
        append(text.substring(at, m.range.first))
        val g = m.groupValues
        when {
            g[1].isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = code)) { append(g[1]) }
            g[2].isNotEmpty() || g[3].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(g[2] + g[3]) }
            g[4].isNotEmpty() || g[5].isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(g[4] + g[5]) }
            else -> withLink(LinkAnnotation.Url(g[7], TextLinkStyles(SpanStyle(color = link, textDecoration = TextDecoration.Underline)))) {
                append(g[6])
            }
        }
        at = m.range.last + 1
    }
    append(text.substring(at))
}

/** [text] rendered as Markdown, in [color] when given. */
@Composable
fun Markdown(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    val parsed = remember(text) { blocks(text) }
    val scheme = MaterialTheme.colorScheme
    val codeBg = scheme.surfaceVariant
    fun styled(s: String) = inline(s, codeBg, scheme.primary)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (block in parsed) when (block) {
            is Block.Code -> Text(
                block.text,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(codeBg, RoundedCornerShape(8.dp))
                    .horizontalScroll(rememberScrollState())
                    .padding(10.dp),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
                color = color,
                softWrap = false,
            )
            is Block.Heading -> Text(
                styled(block.text),
                style = if (block.level <= 2) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
                color = color,
            )
            is Block.Item -> Row(Modifier.padding(start = (block.depth * 14).dp)) {
                Text(block.mark, Modifier.width(22.dp), color = color)
                Text(styled(block.text), color = color)
            }
            is Block.Quote -> Text(
                styled(block.text),
                modifier = Modifier.padding(start = 4.dp).background(codeBg.copy(alpha = 0.5f)).padding(horizontal = 8.dp, vertical = 2.dp),
                color = scheme.onSurfaceVariant,
                fontStyle = FontStyle.Italic,
            )
            is Block.Paragraph -> Text(styled(block.text), color = color)
        }
    }
}
