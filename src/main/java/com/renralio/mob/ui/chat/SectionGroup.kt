/*
 * A titled group of rows on a rounded surface, as settings lists show them.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The rows of [content] under the small heading [title]. */
@Composable
fun SectionGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The 6dp vertical padding spaces one group from the next, and the heading and the rounded
    // surface stack inside this column.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The heading starts 16dp in, which is 8dp inside the surface's edge because the surface
        // is itself inset 8dp.
        Text(
            title,
            modifier = Modifier.padding(start = 16.dp, bottom = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The surface sits 8dp in from each side with 14dp corners and a higher container colour,
        // so its rows read as one block.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            // The rows go into a plain Column that receives content as its ColumnScope, so callers
            // can use column modifiers; no dividers are added between rows.
            Column(content = content)
        }
    }
}
