/*
 * Describes one remote file by name, size and modified string.
 */
package com.renralio.mob.data

data class RemoteFile(
    val name: String,
    val size: Long,
    val modified: String,
)
