/*
 * Per-update stream readout: throughput, frame rate, optional network path, round-trip time and
 * transport name.
 */
package com.renralio.mob.stream

data class Readout(
    val kBps: Int,
    val fps: Int,
    val network: Network? = null,
    val rttMs: Int? = null,
    // Transport label; defaults to "WebRTC" when not supplied.
    val transport: String = "WebRTC",
)
