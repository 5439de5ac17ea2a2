/*
 * Holds current and latest version strings, an upgrade flag and optional notes and reason.
 */
package com.renralio.mob.data

data class ReleaseCheck(
    val current: String,
    val latest: String,
    val newer: Boolean,
    val notes: String?,
    val canUpgrade: Boolean,
    val reason: String?,
)
