/*
 * Shows one picked image in the composer: its preview (a placeholder until it is decoded), a
 * spinner while it uploads, a red frame and the reason when the upload failed, and a button that
 * takes it off the message.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** [attachment] as a 64dp tile; the remove button calls [onRemove]. */
@Composable
internal fun AttachmentChip(attachment: Attachment, onRemove: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val failed = attachment.error != null
    Column(Modifier.width(72.dp).padding(end = 8.dp)) {
        Box(
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(scheme.surfaceVariant)
                .then(if (failed) Modifier.border(2.dp, scheme.error, RoundedCornerShape(10.dp)) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            val preview = attachment.preview
            if (preview != null) {
                Image(preview.asImageBitmap(), contentDescription = "Image", contentScale = ContentScale.Crop, modifier = Modifier.size(64.dp))
            } else {
                Icon(Icons.Outlined.Image, contentDescription = "Image", tint = scheme.onSurfaceVariant)
            }
            // Uploading until the server has handed back an id or the upload failed.
            if (attachment.id == null && !failed) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            }
            IconButton(
                onClick = onRemove,
                modifier = Modifier.align(Alignment.TopEnd).size(24.dp).padding(2.dp).background(scheme.surface.copy(alpha = 0.8f), CircleShape),
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Remove image", modifier = Modifier.size(14.dp))
            }
        }
        attachment.error?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = scheme.error, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
