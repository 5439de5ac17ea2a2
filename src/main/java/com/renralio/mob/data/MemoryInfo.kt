package com.renralio.mob.data

/** Memory status: level, available/total bytes, pressure, and warn/floor thresholds in percent. */
data class MemoryInfo(
    val level: String?,
    val availableBytes: Long?,
    val totalBytes: Long?,
    val pressure: Double?,
    val warnPercent: Double?,
    val floorPercent: Double?,
)
