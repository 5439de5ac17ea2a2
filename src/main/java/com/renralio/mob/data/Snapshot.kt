package com.renralio.mob.data

import android.graphics.Bitmap

/**
 * One captured frame with its [etag]; [asleep] marks a frame taken while asleep.
 */
data class Snapshot(
    val bitmap: Bitmap,
    val etag: String,
    val asleep: Boolean = false,
)
