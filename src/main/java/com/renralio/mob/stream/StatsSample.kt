/*
 * Byte and frame totals captured at a millisecond timestamp.
 */
package com.renralio.mob.stream

data class StatsSample(
    val atMs: Long,
    val bytes: Double,
    val frames: Double,
)
