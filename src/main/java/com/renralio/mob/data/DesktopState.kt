/*
 * String constants naming desktop lifecycle states, matched against the DesktopInfo state string.
 */
package com.renralio.mob.data

/** Desktop lifecycle states. */
object DesktopState {
    const val STARTING = "starting"
    const val RUNNING = "running"
    const val WAKING = "waking"
    const val ASLEEP = "asleep"
    /**
     * This state and CLOSED make DesktopInfo.open false.
     */
    const val FAILED = "failed"
    const val CLOSING = "closing"
    const val CLOSED = "closed"
}
