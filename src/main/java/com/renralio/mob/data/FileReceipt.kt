/*
 * Records a file's name, size and SHA-256 digest string as one value.
 */
package com.renralio.mob.data

data class FileReceipt(val name: String, val size: Long, val sha256: String)
