/*
 * Plays a WebSocket stream in which text messages are passed on as control messages and binary
 * messages carry a pts, a keyframe flag and H.264 data. Each binary message that parses is
 * acknowledged, counted and posted to a dedicated handler thread. On that thread, keyframes supply
 * SPS/PPS that create or replace an asynchronous MediaCodec, which renders into a Surface backed
 * by a SurfaceTextureHelper. The helper's listener forwards each frame to the sinks. Messages wait
 * in pending until feed pairs them with free input buffer indices. Closing from either side sets
 * closed once and posts teardown of the codec, helper, surface and thread.
 */
package com.renralio.mob.stream

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.webrtc.EglBase
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink

/**
 * Plays a stream carried over one WebSocket: text messages are control messages, binary ones
 * are Annex-B H.264 video, decoded into a texture whose frames go to the given sinks.
 */
class WsPlayer(
    http: OkHttpClient,
    url: String,
    egl: EglBase.Context,
    private val sinks: () -> Collection<VideoSink>,
    private val events: Events,
) {

    /**
     * control and close are called from the WebSocket listener, and frame is called from the
     * texture helper's listener, so implementations cannot assume any particular thread.
     */
    interface Events {
        fun control(text: String)
        fun close(code: Int, opened: Boolean)
        fun frame(width: Int, height: Int)
    }

    /**
     * Running total of binary message sizes, header included, counting only messages that parsed.
     */
    @Volatile
    var bytes = 0L
        private set

    /**
     * Counts textures the helper delivered, not messages received.
     */
    @Volatile
    var frames = 0L
        private set

    /**
     * Set once by close or ended; it gates sending, control delivery and decoding so that no work
     * reaches a released codec.
     */
    @Volatile
    private var closed = false

    /**
     * Separates a failure after the connection opened, reported as 1006, from one before it,
     * reported with the HTTP status or 0.
     */
    @Volatile
    private var opened = false

    /**
     * Decoding, codec callbacks and the held-frame timer all run on this looper, which is why
     * pending, inputs and codec are used without locks.
     */
    private val thread = HandlerThread("mob-ws-decoder").apply { start() }
    private val handler = Handler(thread.looper)
    private val helper = SurfaceTextureHelper.create("mob-ws-frames", egl)
    /**
     * The decoder renders into this surface, and each rendered texture reaches the listener
     * registered in init.
     */
    private val surface = Surface(helper.surfaceTexture)

    /**
     * Null means there is no decoder; csd keeps the SPS/PPS it was configured with, pending holds
     * messages waiting for an input buffer, and inputs holds free input buffer indices.
     */
    private var codec: MediaCodec? = null
    private var codecName = ""
    private var csd: Pair<ByteArray, ByteArray>? = null
    private val pending = ArrayDeque<WsVideoMessage>()
    private val inputs = ArrayDeque<Int>()

    // If a keyframe produced no output within 120 ms, resubmit it (at most 3 times, with a
    // bumped pts) so the decoder releases the frame it is holding.
    private var lastInput: WsVideoMessage? = null
    private var outputSinceInput = false
    private var repeats = 0
    /**
     * For example, a held keyframe with pts 1000 is resubmitted with pts 1001, 1003 and 1006,
     * because each copy becomes lastInput and repeats keeps growing.
     */
    private val flushHeld = Runnable {
        val held = lastInput
        if (held != null && !outputSinceInput && held.key && pending.isEmpty() && repeats < 3 && codec != null) {
            repeats += 1
            pending.add(held.copy(pts = held.pts + repeats))
            feed()
        }
    }

    @Volatile
    private var size = 0 to 0

    init {
        // sinks() is evaluated for every frame, so sinks added or removed between frames take
        // effect immediately.
        helper.startListening { buffer ->
            frames++
            for (sink in sinks()) sink.onFrame(buffer)
            events.frame(buffer.rotatedWidth, buffer.rotatedHeight)
        }
    }

    /**
     * A read timeout of 0 disables it, so a quiet stream is not dropped, while 15-second pings
     * keep the connection checked.
     */
    private val ws: WebSocket = http.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()
        .newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened = true
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (!closed) events.control(text)
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (!closed) video(bytes.toByteArray())
                }

                // Answers the peer's close with 1000; onClosed then reports the peer's code
                // through ended.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    ended(code)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.w("mob-ws", "WebSocket failed (${response?.code ?: "no response"})", t)
                    ended(if (opened) 1006 else (response?.code ?: 0))
                }
            },
        )

    /**
     * Sends after close are silently dropped.
     */
    fun send(json: String) {
        if (!closed) ws.send(json)
    }

    @Volatile
    private var lastKeyRequest = 0L

    /**
     * Throttled to one request per 1000 ms; calls at 0, 400 and 1200 ms send at 0 and 1200 only.
     */
    fun askKeyframe() {
        val now = System.currentTimeMillis()
        if (now - lastKeyRequest < 1_000) return
        lastKeyRequest = now
        send("""{"t":"keyframe"}""")
    }

    /**
     * A local close never reaches events.close, because ended returns once closed is already set.
     */
    fun close() {
        if (closed) return
        closed = true
        ws.close(1000, null)
        // Teardown is posted, so decode tasks already queued run first, see closed and return;
        // quitSafely lets them drain.
        handler.post { stopCodec(); helper.stopListening(); helper.dispose(); surface.release(); thread.quitSafely() }
    }

    private fun ended(code: Int) {
        if (closed) return
        closed = true
        handler.post { stopCodec(); helper.stopListening(); helper.dispose(); surface.release(); thread.quitSafely() }
        events.close(code, opened)
    }

    /**
     * Malformed messages are dropped without an ack; valid ones are acknowledged by pts before
     * they are decoded.
     */
    private fun video(data: ByteArray) {
        val message = parseWsVideo(data) ?: return
        send("""{"t":"ack","pts":${message.pts}}""")
        bytes += data.size
        handler.post { decode(message) }
    }

    private fun decode(m: WsVideoMessage) {
        if (closed) return
        if (m.key) {
            // A keyframe whose SPS/PPS differ from the running ones gets a new decoder.
            val next = parameterSets(annexBUnits(m.data))
            if (next != null) {
                // A new decoder starts when none exists, when the SPS changed or when the PPS
                // changed; a keyframe without both sets keeps the current decoder.
                if (codec == null || !next.first.contentEquals(csd?.first)) {
                    startCodec(next)
                } else if (!next.second.contentEquals(csd?.second)) {
                    startCodec(next)
                }
            }
        }
        if (codec == null) {
            // No decoder yet: drop the frame and ask for a keyframe.
            askKeyframe()
            return
        }
        // Keyframes are always queued regardless of backlog, so the resync keyframe itself is
        // never dropped here.
        if (pending.size > 8 && !m.key) {
            // Backlog too long: drop it and resync at the next keyframe.
            pending.clear()
            askKeyframe()
            return
        }
        pending.add(m)
        feed()
    }

    /**
     * Stops as soon as either queue is empty; the other side's callback calls feed again later.
     */
    private fun feed() {
        val codec = codec ?: return
        while (pending.isNotEmpty() && inputs.isNotEmpty()) {
            val message = pending.poll()!!
            val index = inputs.poll()!!
            try {
                // A null buffer consumes both the index and the message.
                val buffer = codec.getInputBuffer(index) ?: continue
                buffer.clear()
                buffer.put(message.data)
                codec.queueInputBuffer(index, 0, message.data.size, message.pts, 0)
                // Resubmitted copies share the same data array, so repeats carries over for them
                // and resets for any new message.
                if (lastInput?.data !== message.data) repeats = 0
                lastInput = message
                outputSinceInput = false
                // Only the latest input's timer stays armed.
                handler.removeCallbacks(flushHeld)
                handler.postDelayed(flushHeld, 120)
            } catch (e: Exception) {
                fail(e)
                return
            }
        }
    }

    /**
     * Tries AVC decoders in list order, skipping broken ones, and keeps the first that configures
     * and starts; if none does, codec stays null and decode keeps requesting keyframes.
     */
    private fun startCodec(sets: Pair<ByteArray, ByteArray>) {
        stopCodec()
        csd = sets
        val candidates = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(MediaFormat.MIMETYPE_VIDEO_AVC, true) } }
            .map { it.name }
            // Skip decoders that already failed in this process.
            .filterNot { it in broken }
        for (name in candidates) {
            val made = try {
                MediaCodec.createByCodecName(name)
            } catch (_: Exception) {
                continue
            }
            try {
                // 1920x1080 is only a nominal size; the real dimensions arrive through
                // onOutputFormatChanged.
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sets.first))
                format.setByteBuffer("csd-1", ByteBuffer.wrap(sets.second))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                }
                made.setCallback(object : MediaCodec.Callback() {
                    override fun onInputBufferAvailable(mediaCodec: MediaCodec, index: Int) {
                        // The identity check ignores callbacks from a decoder that was already
                        // replaced or stopped.
                        if (mediaCodec != codec) return
                        inputs.add(index)
                        feed()
                    }

                    override fun onOutputBufferAvailable(
                        mediaCodec: MediaCodec,
                        index: Int,
                        info: MediaCodec.BufferInfo,
                    ) {
                        if (mediaCodec != codec) return
                        outputSinceInput = true
                        try {
                            // Passing true renders the buffer to the surface.
                            mediaCodec.releaseOutputBuffer(index, true)
                        } catch (_: Exception) {
                        }
                    }

                    override fun onOutputFormatChanged(mediaCodec: MediaCodec, f: MediaFormat) {
                        val width = when {
                            // Crop bounds are inclusive, so left 0 and right 1919 give a width of
                            // 1920.
                            f.containsKey(MediaFormat.KEY_CROP_RIGHT) ->
                                f.getInteger(MediaFormat.KEY_CROP_RIGHT) - f.getInteger(MediaFormat.KEY_CROP_LEFT) + 1
                            else -> f.getInteger(MediaFormat.KEY_WIDTH)
                        }
                        val height = when {
                            f.containsKey(MediaFormat.KEY_CROP_BOTTOM) ->
                                f.getInteger(MediaFormat.KEY_CROP_BOTTOM) - f.getInteger(MediaFormat.KEY_CROP_TOP) + 1
                            else -> f.getInteger(MediaFormat.KEY_HEIGHT)
                        }
                        size = width to height
                        // Keeps the helper's texture size matched to the decoded picture.
                        helper.setTextureSize(width, height)
                    }

                    override fun onError(mediaCodec: MediaCodec, e: MediaCodec.CodecException) {
                        if (mediaCodec == codec) fail(e)
                    }
                }, handler)
                made.configure(format, surface, null, 0)
                made.start()
                codec = made
                codecName = name
                Log.i("mob-ws", "decoding with $name")
                return
            } catch (e: Exception) {
                try {
                    made.release()
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun stopCodec() {
        handler.removeCallbacks(flushHeld)
        lastInput = null
        codec?.let {
            // codec is cleared first so late callbacks fail the identity check; inputs is cleared
            // because its indices belonged to the old decoder, while pending is kept.
            codec = null
            inputs.clear()
            try {
                it.stop()
            } catch (_: Exception) {
            }
            try {
                it.release()
            } catch (_: Exception) {
            }
        }
    }

    private fun fail(e: Exception) {
        // Mark the decoder broken so the next start picks another one.
        Log.w("mob-ws", "decoder $codecName failed", e)
        // Records the name of the decoder that failed, which was set when it started.
        broken.add(codecName)
        restart()
    }

    private fun restart() {
        stopCodec()
        // Clearing csd ensures the next keyframe carrying SPS/PPS starts a fresh decoder.
        csd = null
        pending.clear()
        askKeyframe()
    }

    companion object {
        // Decoders that failed in this process.
        private val broken = Collections.synchronizedSet(mutableSetOf<String>())
    }
}

/**
 * Layout: byte 0 is 1, bytes 1 to 8 are a big-endian pts, bit 0 of byte 9 is the key flag, and the
 * rest is the payload. The 11-byte minimum keeps the payload non-empty; bytes 1 to 8 of 00 00 00
 * 00 00 00 03 E8 give pts 1000.
 */
fun parseWsVideo(b: ByteArray): WsVideoMessage? {
    if (b.size < 11 || b[0].toInt() != 1) return null
    var pts = 0L
    for (i in 1..8) pts = (pts shl 8) or (b[i].toLong() and 0xFF)
    return WsVideoMessage(pts, b[9].toInt() and 1 != 0, b.copyOfRange(10, b.size))
}

/** Splits an Annex-B byte stream into the units between its start codes. */
fun annexBUnits(b: ByteArray): List<ByteArray> {
    val starts = mutableListOf<Pair<Int, Int>>() // unit start, start-code length
    var i = 0
    // The 3-byte code is tested first; for 00 00 00 01 it fails at byte 2, so the 4-byte branch
    // matches. Bytes before the first start code are discarded, and input without start codes
    // yields an empty list.
    while (i + 2 < b.size) {
        when {
            b[i] == 0.toByte() && b[i + 1] == 0.toByte() && b[i + 2] == 1.toByte() -> { starts.add(i to 3); i += 3 }
            b[i] == 0.toByte() && b[i + 1] == 0.toByte() && i + 3 < b.size && b[i + 2] == 0.toByte() && b[i + 3] == 1.toByte() ->
                { starts.add(i to 4); i += 4 }
            else -> i += 1
        }
    }
    // Each unit runs from just after its start code to the start of the next start code, or to the
    // end of the data.
    return starts.mapIndexed { n, (s, len) -> b.copyOfRange(s + len, starts.getOrNull(n + 1)?.first ?: b.size) }
}

/** SPS and PPS framed as MediaCodec expects them (start code included) for csd-0/csd-1. */
fun parameterSets(units: List<ByteArray>): Pair<ByteArray, ByteArray>? {
    val code = byteArrayOf(0, 0, 0, 1)
    // The NAL type is the low 5 bits, where 7 is SPS and 8 is PPS; for example, 0x67 & 0x1F is 7.
    // Only the first of each is used.
    val sps = units.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 7 } ?: return null
    val pps = units.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 8 } ?: return null
    return (code + sps) to (code + pps)
}
