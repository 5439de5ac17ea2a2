/*
 * Suspending helper that computes a thumbnail for uri and stores it as the attachment's preview.
 */
package com.renralio.mob.ui.chat

import android.content.Context
import android.net.Uri

internal class PreviewLoader(
    private val attachment: Attachment,
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun load() {
        attachment.preview = thumbnail(context, uri)
    }
}
