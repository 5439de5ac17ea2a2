/*
 * Meters audio between start and stop by counting frames and the peak sample; stop returns a
 * one-line summary, and all methods are synchronized.
 */
package com.renralio.mob.stream

import java.util.Locale
import kotlin.math.abs

class PlaybackMeter(private val rate: Int = 48_000) {
    private var running = false
    private var frames = 0L
    private var peak = 0

    @Synchronized
    fun start() { running = true; frames = 0; peak = 0 }

    @Synchronized
    fun add(pcm: ByteArray, channels: Int) {
        if (!running || channels <= 0) return
        var i = 0
        // 16-bit little-endian samples; track the loudest absolute value
        while (i + 1 < pcm.size) {
            val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort()
            val a = abs(s.toInt()); if (a > peak) peak = a
            i += 2
        }
        // Frames are counted per channel: 19200 bytes of stereo make 4800 frames, which is 0.1 s
        // at 48000.
        frames += (pcm.size / 2) / channels
    }

    @Synchronized
    fun stop(): String? {
        if (!running) return null
        running = false
        val secs = frames.toDouble() / rate
        // The clamp is needed because abs(-32768) is 32768, which would exceed 100%.
        val pct = (100.0 * peak.coerceAtMost(32767) / 32767.0).toInt()
        return "live view sound: played %.1f s, peak %d%%".format(Locale.ROOT, secs, pct)
    }
}
