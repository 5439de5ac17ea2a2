/*
 * Draws the inside of a file row: the file name, which takes the remaining width through weight in
 * the row scope, then its size as smaller, muted text.
 */
package com.renralio.mob.ui.files

import android.content.Context
import android.text.format.Formatter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.renralio.mob.data.RemoteFile

class FileSizeRowContent(
    private val file: RemoteFile,
    private val context: Context,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            file.name,
            modifier = with(rowScope) { Modifier.weight(1f) },
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Text(
            Formatter.formatFileSize(context, file.size),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
