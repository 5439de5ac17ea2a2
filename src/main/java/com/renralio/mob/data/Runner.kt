/*
 * Describes one runner: only name is required, every capability and default may be absent, and
 * title is the one derived value.
 */
package com.renralio.mob.data

/**
 * An agent runner as the server describes it.
 */
data class Runner(
    val name: String,
    val label: String?,
    val models: List<String>?,
    val efforts: List<String>?,
    val images: Boolean?,
    val resume: Boolean?,
    val cost: Boolean?,
    val steer: Boolean?,
    val available: Boolean?,
    val detail: String?,
    val default: Boolean?,
    val defaultModel: String? = null,
    val defaultEffort: String? = null,
    val permissions: String? = null,
) {
    /**
     * Falls back to name only when label is null, so an empty label still gives an empty title.
     */
    val title: String get() = label ?: name
}
