/*
 * Pairs a revision string with changed config values, any of which may be null.
 */
package com.renralio.mob.data

data class ConfigChange(
    val rev: String,
    val changes: Map<String, Any?>,
)
