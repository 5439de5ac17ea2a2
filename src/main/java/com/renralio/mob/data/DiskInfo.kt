/*
 * Host disk reading; its level feeds resourceWarning's low-disk banner.
 */
package com.renralio.mob.data

data class DiskInfo(
    val level: String?,
    val freeBytes: Long?,
    val totalBytes: Long?,
    val path: String?,
)
