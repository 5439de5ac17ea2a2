/*
 * Draws the inside of a folder row: a primary-tinted folder icon, the folder name, then a trailing
 * chevron. It is called with the row's scope, which arrives as the rowScope parameter and is
 * brought back into scope with with() to reach weight.
 */
package com.renralio.mob.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renralio.mob.data.RemoteFolder

class FolderEntryRowContent(private val folder: RemoteFolder) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Icon(
            imageVector = Icons.Default.Folder,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            folder.name,
            modifier = with(rowScope) {
                Modifier
                    .weight(1f)
                    .padding(start = 16.dp)
            },
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // Chevron marks the row as navigable
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.outline,
        )
    }
}
