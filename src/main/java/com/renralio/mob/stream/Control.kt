/*
 * Models each message decoded from the host's control channel as one case of a closed set, so a
 * consumer can match exhaustively on stats, cursor, errors, session end and audio state.
 */
package com.renralio.mob.stream

/**
 * A decoded control-channel message from the host.
 */
sealed class Control {
    /**
     * Stream statistics from the host, with round-trip time in milliseconds.
     */
    data class Stats(
        val kbps: Int,
        val width: Int,
        val height: Int,
        val fps: Int,
        val loss: Double,
        val rttMs: Int,
    ) : Control()

    /** Cursor position reported by the host. */
    data class Cursor(val x: Double, val y: Double) : Control()

    /** An error reported by the host ([about] tells what it concerns). */
    data class Error(val about: String, val message: String) : Control()

    /** End of session, with the host's message. */
    data class Ended(val message: String) : Control()

    /** System-audio state pushed by the host. */
    data class Audio(val state: String, val message: String) : Control()
}
