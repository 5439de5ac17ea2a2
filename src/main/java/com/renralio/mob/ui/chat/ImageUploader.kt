/*
 * Uploads one picked image and records the result on its Attachment: the returned id on success, a
 * readable error message on failure.
 */
package com.renralio.mob.ui.chat

import android.content.Context
import android.net.Uri
import com.renralio.mob.data.readable
import com.renralio.mob.data.uploadImage
import com.renralio.mob.viewmodel.AppState
import com.renralio.mob.viewmodel.Log
import java.util.concurrent.CancellationException

internal class ImageUploader(
    private val attachment: Attachment,
    private val appState: AppState,
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun upload() {
        try {
            attachment.id = uploadImage(appState.apiClient, context, uri).id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The id is left unchanged on failure.
            attachment.error = e.readable()
            Log.error("upload failed: ${e.readable()}")
        }
    }
}
