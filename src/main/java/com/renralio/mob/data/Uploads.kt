package com.renralio.mob.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends the picked image at [uri] to mobd's uploads, as a task attachment to be. */
suspend fun uploadImage(client: ApiClient, context: Context, uri: Uri): Upload {
    val resolver = context.contentResolver
    val (name, bytes) = withContext(Dispatchers.IO) {
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "image"
        name to (resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Cannot read the image"))
    }
    val type = (resolver.getType(uri) ?: "image/*").toMediaTypeOrNull()
    return client.api.upload(MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type)))
}
