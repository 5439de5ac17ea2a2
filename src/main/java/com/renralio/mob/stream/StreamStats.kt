/*
 * Stream statistics bundle: an optional readout, plus bitrate and loss, both defaulting to zero.
 */
package com.renralio.mob.stream

data class StreamStats(
    val readout: Readout? = null,
    val kbps: Int = 0,
    val loss: Double = 0.0,
)
