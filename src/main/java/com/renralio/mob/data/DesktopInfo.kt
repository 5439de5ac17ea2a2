package com.renralio.mob.data

/**
 * A desktop session's state. Every field except `sessionId` is nullable.
 *
 * `state` is one of the [DesktopState] values.
 */
data class DesktopInfo(
    val sessionId: String,
    val title: String?,
    val display: String?,
    val width: Int?,
    val height: Int?,
    val scale: Double?,
    val state: String?,
    val reason: String?,
    val memoryBytes: Long?,
    val diskBytes: Long?,
    val startedAt: String?,
    val lastUsedAt: String?,
    val activeTaskId: String?,
    val viewers: Int?,
) {
    /** True when the session is asleep. */
    val asleep: Boolean get() = state == DesktopState.ASLEEP
    /** True unless the desktop is closed or failed. */
    val open: Boolean get() = state != DesktopState.CLOSED && state != DesktopState.FAILED
}
