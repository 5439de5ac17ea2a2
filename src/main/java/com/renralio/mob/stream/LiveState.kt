/*
 * Snapshot of a live session's status, detail text and frame size.
 */
package com.renralio.mob.stream

data class LiveState(
    val status: LiveStatus = LiveStatus.Idle,
    val detail: String = "",
    val width: Int = 0,
    val height: Int = 0,
    // True when the host granted control on this share.
    val control: Boolean = false,
)
