/*
 * Tracks one transfer, an upload when upload is true, with byte progress starting at zero and
 * state defaulting to "paused".
 */
package com.renralio.mob.data

data class FileTransfer(
    val id: String, val machine: String, val base: String, val upload: Boolean, val name: String,
    val size: Long, val sha256: String, val bytes: Long = 0, val state: String = "paused",
    val uploadUrl: String? = null, val etag: String? = null, val message: String? = null,
    val remotePath: String? = null, val localUri: String? = null, val finishedAt: Long? = null
)
