/*
 * Every field defaults to null, so callers set only the fields they include in the session patch.
 */
package com.renralio.mob.data

data class PatchSessionRequest(
    val title: String? = null,
    val pinned: Boolean? = null,
    val archived: Boolean? = null,
    val model: String? = null,
    val effort: String? = null,
    val handle: String? = null,
    val takeHandle: Boolean? = null,
)
