/*
 * Holds one picked attachment, with its integer key and URI, plus preview, id and error values
 * that Compose can observe and that start as null.
 */
package com.renralio.mob.ui.chat

import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class Attachment(val key: Int, val uri: Uri) {
    var preview by mutableStateOf<Bitmap?>(null)
    var id by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
}
