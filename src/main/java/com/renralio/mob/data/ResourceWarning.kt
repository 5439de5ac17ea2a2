/*
 * Groups a list of warning text lines under one key string.
 */
package com.renralio.mob.data

data class ResourceWarning(
    val key: String,
    val lines: List<String>,
)
