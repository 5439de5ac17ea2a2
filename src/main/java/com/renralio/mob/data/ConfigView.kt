/*
 * Carries daemon configuration at one revision: raw and effective values, which paths are editable
 * or overridden, restart flags and the last rejection. canEdit treats a null path list as empty,
 * so a null editable list makes no key editable.
 */
package com.renralio.mob.data

/**
 * Daemon configuration as the editable surface renders it.
 */
data class ConfigView(
    val rev: String,
    val values: Values? = null,
    val effective: Effective?,
    /** Paths the UI may expose. */
    val editable: List<String>?,
    /** Editable paths that are currently overridden. */
    val overridden: List<String>?,
    val pendingRestart: Boolean?,
    val canRestart: Boolean?,
    val configError: String?,
    val lastRejected: Rejected?,
) {
    data class Values(
        val runners: List<String>? = null,
        val agents: Map<String, Map<String, Any?>>?,
    )

    data class Effective(val runners: List<String>?)

    data class Rejected(val at: String?, val reason: String)

    /** A path is writable here only if it is listed as editable AND is not overridden. */
    fun canEdit(key: String): Boolean = key in (editable ?: emptyList()) && key !in (overridden ?: emptyList())
}
