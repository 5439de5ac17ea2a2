/*
 * Groups a directory's files and optional folders with its upload size limit.
 */
package com.renralio.mob.data

data class FileListing(
    val directory: String,
    val maxUploadSize: Long,
    val files: List<RemoteFile>,
    val folders: List<RemoteFolder>? = null,
    val path: String? = null
)
