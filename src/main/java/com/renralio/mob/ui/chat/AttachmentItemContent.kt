/*
 * Renders the list entry at an index as an AttachmentChip whose remove action deletes that
 * attachment from the shared list.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AttachmentItemContent(
    private val items: List<Any?>,
    private val attachments: SnapshotStateList<Attachment>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the entry is not an Attachment.
        val attachment = items[index] as Attachment
        AttachmentChip(attachment) { attachments.remove(attachment) }
    }
}
