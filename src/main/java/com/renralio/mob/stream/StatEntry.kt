/*
 * One stats report entry: its type, its id and its named member values.
 */
package com.renralio.mob.stream

data class StatEntry(
    val type: String,
    val id: String,
    val members: Map<String, Any?>,
)
