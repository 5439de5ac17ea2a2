/*
 * Runs one live view of a remote computer: connect() optionally fetches ICE servers, then builds a
 * Conn that offers WebRTC with receive-only video (and audio) and three data channels, posts the
 * offer, and applies the answer. A grace timer then starts a WebSocket player, either racing
 * WebRTC or replacing it, and whichever transport delivers the first frame is chosen for the
 * connection's life. Status, stats, cursor, modifiers and sound are published as StateFlows. Every
 * state change runs on the main thread, and the attempt counter makes callbacks from a superseded
 * Conn do nothing. Input methods send only while control is granted, over the chosen transport.
 */
package com.renralio.mob.stream

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.isUnauthorized
import com.renralio.mob.viewmodel.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The phone's client for one live view of the office computer: WebRTC first,
 * with a WebSocket carrying the picture when WebRTC does not.
 */
class StreamSession(context: Context) : LiveSession {

    /**
     * The application context, used for the audio service and the process-wide WebRTC objects, is
     * not tied to any single screen.
     */
    private val appContext = context.applicationContext

    /**
     * Always true: wheel steps are converted to pixel deltas by scroll(), and pixel deltas are
     * sent as they are.
     */
    override val pixelScroll: Boolean get() = true

    /**
     * Replaced wholesale by connect, stop and fail; copied when control changes or the frame size
     * changes.
     */
    private val _state = MutableStateFlow(LiveState())
    override val state: StateFlow<LiveState> = _state

    /**
     * Reset on every connect, stop and fail; only kbps and loss are filled in, from Control.Stats
     * messages.
     */
    private val _stats = MutableStateFlow(StreamStats())
    val stats: StateFlow<StreamStats> = _stats

    /** The host's mouse position as last reported by the host. */
    private val _cursor = MutableStateFlow<Pair<Double, Double>?>(null)
    /**
     * Null until the host sends a Cursor control message; disconnecting does not clear it.
     */
    val cursor: StateFlow<Pair<Double, Double>?> = _cursor

    /** The modifier keys the next key tapped carries; cleared after it is sent. */
    private val _modifiers = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * press() maps these through keyCode, silently skipping any keysym that has no code.
     */
    override val modifiers: StateFlow<Set<Int>> = _modifiers

    // The sound this device plays, as a single value rather than flags.
    private val _sound = MutableStateFlow<LiveSound>(LiveSound.None)
    /**
     * None until an answer offers audio; Starting or Off once the host is ready, On when the host
     * confirms, and Unavailable or Failed when sound cannot play.
     */
    val sound: StateFlow<LiveSound> = _sound

    /** The user wants sound. Survives a reconnect. */
    private var wantSound = false

    /** Told which transport ended up carrying the picture. */
    var onTransport: ((String) -> Unit)? = null

    /** Strips the ICE candidates from offer and answer, so WebRTC cannot connect. */
    var blockWebRTC = false

    /** Only relay candidates are used when there are ICE servers to relay through. */
    var relayOnly = false

    /**
     * Incremented by every connect, stop and fail. A Conn keeps its own number and is current only
     * while the two match. Example: at 4, connect's stop makes it 5 and the ++ makes it 6, so the
     * new Conn gets n = 6; a later disconnect makes it 7, and Conn 6's posted callbacks then do
     * nothing.
     */
    private var attempt = 0
    /**
     * The live attempt's connection; null while idle, while connect waits for ICE servers, and
     * after a failure.
     */
    private var conn: Conn? = null
    /**
     * Whether refit() may resize the running stream over the control channel instead of reopening
     * it.
     */
    private var canResize = false

    /**
     * Used only to request and abandon audio focus for playback.
     */
    private val audioManager = appContext.getSystemService(AudioManager::class.java)

    /** Requested only while sound is wanted. */
    private val focus: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(MEDIA)
        .setOnAudioFocusChangeListener { change ->
            // Stop only for a real loss of focus.
            if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                change == AudioManager.AUDIOFOCUS_LOSS) main.post { setSound(false) }
        }
        .build()

    /**
     * WebRTC and OkHttp call back on their own threads; every state change, timer and Conn
     * callback is moved here so that these fields are touched from one thread only.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write so the set can be iterated while views add or remove sinks. It is attached to
     * each new track in onTrack, and WsPlayer is handed a lambda that reads it, so later additions
     * still receive frames.
     */
    private val sinks = CopyOnWriteArraySet<VideoSink>()

    /** What each view on screen can show, keyed by whatever identifies it. */
    private val views = LinkedHashMap<String, Pair<Int, Int>>()

    /** The resolution asked for when no measured view is on screen. */
    private var fallbackSize = 1280 to 800

    /** The resolution the open stream was opened at or last resized to. */
    private var opened = 0 to 0

    /** Debounced so a burst of view reports refits once. */
    private val resizeTask = Runnable { refit() }

    /**
     * Bitmask of the mouse buttons last reported held (1, 2, 4); pointer() compares against it and
     * release() lifts what it holds.
     */
    private var buttons = 0
    /**
     * Last pointer position in view coordinates, so release() can lift buttons where the pointer
     * was.
     */
    private var last = 0 to 0

    /** The EGL context and factory are process-wide, so they are built once. */
    private val egl: EglBase by lazy { shared(appContext).first }
    /**
     * Both lazies call shared(), which returns the same cached Triple after its first build.
     */
    private val factory: PeerConnectionFactory by lazy { shared(appContext).second }

    /**
     * Renderers must use this context to share textures with the decoder factory, which was built
     * on it.
     */
    val eglContext: EglBase.Context get() = egl.eglBaseContext

    /** Opens a stream, replacing any running one. `control` is granted if it lands. */
    fun connect(
        client: ApiClient,
        quality: LiveQuality,
        canResize: Boolean,
        screen: Pair<Int, Int>,
        control: Boolean = false,
        preferWebSocket: Boolean = false,
        sessionId: String? = null,
        audio: Boolean = false,
        ice: Boolean = false,
        onUnauthorized: () -> Unit = {},
    ) {
        // Keeps the sound wish across the replacement; stop also bumps attempt, so the previous
        // Conn and any pending ICE fetch become stale.
        stop(keepSound = true)
        this.canResize = canResize
        this.fallbackSize = screen
        // Captured by go() and the ICE callbacks to detect that a later connect or stop has
        // happened.
        val n = ++attempt
        _state.value = LiveState(LiveStatus.Connecting, "Connecting…")
        _stats.value = StreamStats()
        // Taken from the reported views, or from the fallback when there are none; it is sent in
        // the offer.
        opened = target()
        Log.add("live view: WebRTC to ${client.baseUrl} at ${opened.first}×${opened.second} (${quality.wire})")
        // A later attempt supersedes one still waiting for its ICE servers.
        fun go(iceServers: List<IceServerSpec>) {
            // A later connect or stop has happened since, so this attempt is dropped.
            if (attempt != n) return
            // Always built on the main thread, because go() is called either directly from connect
            // or from inside main.post.
            conn = Conn(n, client, quality, control, preferWebSocket, sessionId, audio, ice, iceServers, onUnauthorized).also { it.start() }
        }
        // Without ICE, the connection starts at once with an empty server list.
        if (!ice) return go(emptyList())
        // The ICE server list is fetched asynchronously; the attempt continues in one of the two
        // callbacks below.
        client.okHttpClient.newCall(Request.Builder().url(client.url("stream/ice")).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Posted so that the attempt check and any state change happen on the main thread.
                main.post {
                    if (attempt != n) return@post
                    // Only an unauthorized failure ends the attempt; any other failure falls back
                    // to starting with no ICE servers.
                    if (e.isUnauthorized()) {
                        onUnauthorized()
                        _state.value = LiveState(LiveStatus.Error, e.message ?: "unauthorized")
                        return@post
                    }
                    go(emptyList())
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx response yields no servers instead of failing the attempt.
                val servers = response.use {
                    if (it.isSuccessful) parseIce(it.body?.string() ?: "") else emptyList()
                }
                // No attempt check is needed here, because go() performs it.
                main.post { go(servers) }
            }
        })
    }

    /** The stream cannot run on this device; say why instead of failing strangely. */
    fun unavailable(message: String) {
        // Disconnecting first sets Idle, which is then overwritten with the Error and its message.
        disconnect()
        _state.value = LiveState(LiveStatus.Error, message)
    }

    /**
     * Unlike reconnecting(), this also drops the user's sound wish.
     */
    override fun disconnect() = stop(keepSound = false)

    /** Drop the connection but keep the user's sound choice for the next one. */
    fun reconnecting() = stop(keepSound = true)

    private fun stop(keepSound: Boolean) {
        // Runs while conn is still open and _sound may still be On, so setSound(false) can send
        // the host an audio-off message before the connection closes.
        if (!keepSound && wantSound) setSound(false)
        // The next answer re-derives the sound state from the host's reply.
        _sound.value = LiveSound.None
        // Bumped even with no Conn, so a connect still waiting for ICE servers is discarded.
        attempt++
        main.removeCallbacks(resizeTask)
        // With no Conn, nothing needs tearing down and the state flows are left as they are.
        val c = conn ?: return
        // Cleared before close() so that current() is already false for anything close() triggers.
        conn = null
        c.close()
        _modifiers.value = emptySet()
        _state.value = LiveState(LiveStatus.Idle, "Disconnected")
        _stats.value = StreamStats()
    }

    /** Remembers the wish and, once the stream has sound, asks the host for it. */
    fun setSound(on: Boolean) {
        // Stored even without a stream: onFrame asks the host for sound if it is wanted, and
        // accept() derives Starting or Off from it.
        wantSound = on
        // Local playback follows the wish at once, whatever the host's state.
        audible(on)
        // None means no stream has offered audio yet, and Unavailable means the host cannot
        // provide it; in both cases only the wish is recorded.
        if (_sound.value == LiveSound.None || _sound.value is LiveSound.Unavailable) return

        // Stays Starting until the host confirms with a Control.Audio "on" message.
        _sound.value = if (on) LiveSound.Starting else LiveSound.Off
        // A no-op unless the host's audio is ready and WebRTC carries the picture.
        conn?.sendSound(on)
    }

    private fun audible(on: Boolean) {
        if (on) {
            audioManager?.requestAudioFocus(focus)
            // May build the shared factory and audio module if this is their first use.
            shared(appContext).third.setSpeakerMute(false)
            playback.start()
        } else {
            // The audio module belongs to the process, so it is muted rather than torn down.
            created?.third?.setSpeakerMute(true)
            audioManager?.abandonAudioFocusRequest(focus)
            // Stopping the meter may return a summary line, which is logged.
            playback.stop()?.let { Log.add(it) }
        }
    }

    /** Adds a sink, asking for a keyframe so a late view starts drawing at once. */
    fun addSink(sink: VideoSink) {
        sinks.add(sink)
        conn?.track?.addSink(sink)
        // Only the WebSocket player can be asked for a keyframe; over WebRTC the new sink simply
        // waits for the next frame.
        conn?.player?.askKeyframe()
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
        // The Conn's own frame sink stays attached; only the view's sink is removed.
        conn?.track?.removeSink(sink)
    }

    /** Registers what a view on screen can show; `null` forgets the view. */
    fun reportView(key: String, size: Pair<Int, Int>?) {
        // Sizes are stored already converted by devicePixels; removing a key that is not present
        // has no effect.
        if (size == null) views.remove(key) else views[key] = devicePixels(size.first) to devicePixels(size.second)
        // Debounce: each report restarts the 300 ms delay, so three reports 100 ms apart produce a
        // single refit 300 ms after the last one.
        main.removeCallbacks(resizeTask)
        main.postDelayed(resizeTask, 300)
    }

    /** The largest resolution anything on screen can show, or the fallback. */
    private fun target(): Pair<Int, Int> {
        // The fallback goes through the same devicePixels conversion as view sizes.
        if (views.isEmpty()) return devicePixels(fallbackSize.first) to devicePixels(fallbackSize.second)
        // Width and height are maximised separately, so views of 1080×2000 and 1920×1080 ask for
        // 1920×2000, a size that no single view has.
        return views.values.maxOf { it.first } to views.values.maxOf { it.second }
    }

    private fun refit() {
        // Refits only a connected stream whose target differs from what it was opened at.
        val c = conn ?: return
        if (_state.value.status != LiveStatus.Connected) return
        val want = target()
        if (want == opened) return
        // Resize in place where possible, otherwise reopen the stream.
        if (canResize && c.send(c.control, resizeMessage(want.first, want.second))) {
            // Updated only when the resize message was accepted for sending; nudge() then asks for
            // keyframes until a frame at the new size arrives.
            opened = want
            c.nudge()
        } else {
            // Reopens with the same settings, keeping the current control grant and preferring the
            // WebSocket if it was carrying the picture; target() re-reads the views for the new
            // size.
            connect(
                c.client, c.quality, canResize, fallbackSize, _state.value.control,
                c.via == WEBSOCKET, c.sessionId, c.audio, c.ice, c.onUnauthorized,
            )
        }
    }

    override fun setControl(on: Boolean) {
        // Control is granted only while connected; any refusal or revocation first lifts held
        // buttons and clears modifiers.
        val granted = on && _state.value.status == LiveStatus.Connected
        if (!granted) release()
        _state.value = _state.value.copy(control = granted)
    }

    /**
     * Normalised against the stream's frame size as last reported by onFrame.
     */
    private fun at(x: Int, y: Int): Pair<Double, Double> {
        val s = _state.value
        return normalize(x, y, s.width, s.height)
    }

    /**
     * Null unless control is granted, so every input method returns early without it.
     */
    private fun controlled() = conn?.takeIf { _state.value.control }

    /**
     * Sends a press and a release at the same point on the ordered input channel; a button that
     * buttonName cannot name is ignored.
     */
    override fun click(x: Int, y: Int, button: Int) {
        val c = controlled() ?: return
        val b = buttonName(button) ?: return
        val (nx, ny) = at(x, y)
        c.send(c.input, buttonMessage(nx, ny, b, true))
        c.send(c.input, buttonMessage(nx, ny, b, false))
    }

    /**
     * Without a button change, a move goes on the unreliable pointer channel; button changes go on
     * the ordered input channel and carry the position themselves. Example: held 1 and now 3 gives
     * changed = 2, so only a button-2 press is sent.
     */
    override fun pointer(x: Int, y: Int, buttons: Int) {
        val c = controlled() ?: return
        val (nx, ny) = at(x, y)
        last = x to y
        val changed = this.buttons xor buttons
        if (changed == 0) {
            c.send(c.pointer, moveMessage(nx, ny))
            return
        }
        // Buttons are checked in a fixed order: 1, 2, then 4.
        for (button in listOf(1, 2, 4)) {
            if (changed and button == 0) continue
            val name = buttonName(button) ?: continue
            c.send(c.input, buttonMessage(nx, ny, name, buttons and button != 0))
        }
        // Updated only after the sends, so an unnamed button still counts as held.
        this.buttons = buttons
    }

    /**
     * Each wheel step becomes 40 pixels, so dy = -2 scrolls by -80.
     */
    override fun scroll(x: Int, y: Int, dx: Int, dy: Int) =
        scrollPixels(x, y, dx * 40f, dy * 40f)

    override fun scrollPixels(x: Int, y: Int, dx: Float, dy: Float) {
        val c = controlled() ?: return
        val (nx, ny) = at(x, y)
        c.send(c.input, scrollMessage(nx, ny, dx.toDouble(), dy.toDouble()))
    }

    override fun toggleModifier(keysym: Int) {
        _modifiers.value = _modifiers.value.let {
            // Kotlin's Set plus and minus keep insertion order, so modifiers are pressed in the
            // order they were toggled on.
            if (keysym in it) it - keysym else it + keysym
        }
    }

    /** Holds the modifiers, taps the key, releases them in reverse order. */
    private fun press(c: Conn, code: String) {
        // Keysyms without a key code are dropped from the chord.
        val held = _modifiers.value.mapNotNull(::keyCode)
        for (m in held) c.send(c.input, keyMessage(m, true))
        c.send(c.input, keyMessage(code, true))
        c.send(c.input, keyMessage(code, false))
        // Releases in reverse order, so Ctrl then Shift gives Ctrl down, Shift down, key down, key
        // up, Shift up, Ctrl up.
        for (m in held.asReversed()) c.send(c.input, keyMessage(m, false))
        // Modifiers apply to one key only.
        if (_modifiers.value.isNotEmpty()) _modifiers.value = emptySet()
    }

    override fun tapKey(keysym: Int) {
        val c = controlled() ?: return
        // A keysym without a key code sends nothing and leaves the modifiers set.
        val code = keyCode(keysym) ?: return
        press(c, code)
    }

    override fun type(c: Char) {
        val cc = controlled() ?: return
        // A newline is tapped as the Enter key, with any held modifiers.
        if (c == '\n') {
            press(cc, "Enter")
            return
        }
        // With a modifier held, a character with a key code is sent as a shortcut.
        if (_modifiers.value.isNotEmpty()) {
            // A character without a shortcut code falls through to plain text, and the modifiers
            // stay set for the next key.
            shortcutCode(c)?.let { press(cc, it); return }
        }
        cc.send(cc.input, textMessage("$c"))
    }

    override fun typeText(text: String) {
        val c = controlled() ?: return
        // Sent in pieces of at most 4096 characters, so 10,000 characters go as 4096, 4096 and
        // 1808.
        for (part in text.chunked(MAX_TEXT)) c.send(c.input, textMessage(part))
    }

    /** A button held when control ends must not stay down on the host. */
    private fun release() {
        // Uses conn directly rather than controlled(). When called from Conn.close, conn is
        // already null, so only the local button and modifier state is reset.
        val c = conn
        if (c != null && buttons != 0) {
            val (nx, ny) = at(last.first, last.second)
            for (button in listOf(1, 2, 4)) {
                if (buttons and button == 0) continue
                buttonName(button)?.let { c.send(c.input, buttonMessage(nx, ny, it, false)) }
            }
        }
        buttons = 0
        _modifiers.value = emptySet()
    }

    private fun withoutCandidates(sdp: String): String =
        sdp.split("\r\n").filter { !it.startsWith("a=candidate") }.joinToString("\r\n")

    /** One attempt's peer connection, channels, WebSocket fallback and timers. */
    private inner class Conn(
        val n: Int,
        val client: ApiClient,
        val quality: LiveQuality,
        val takeControl: Boolean,
        val preferWebSocket: Boolean,
        val sessionId: String?,
        val audio: Boolean,
        val ice: Boolean,
        val iceServers: List<IceServerSpec>,
        val onUnauthorized: () -> Unit,
    ) {
        /** Whether the sound was offered and is ready on the host. */
        var audioReady = false
        // Set by close(); current() is false from then on.
        var closed = false
        // The channels are null after dropWebRTC, and send() then fails unless the WebSocket
        // carries the picture.
        var control: DataChannel? = null
        var input: DataChannel? = null
        // Time of the last frame on the chosen transport; nudgeTick stops once this passes
        // nudgeSince.
        var lastFrame = 0L
        // A round-trip time of zero or less is stored as null.
        var lastRtt: Int? = null
        // When the current keyframe nudging began.
        private var nudgeSince = 0L
        // Reset by each nudge() and counted per keyframe request.
        private var nudges = 0
        // Guards against offer() running twice, since both gathering completion and the gather
        // timeout call it.
        var offered = false
        // Non-null only while the WebSocket is racing WebRTC or carrying the picture.
        var player: WsPlayer? = null
        var pointer: DataChannel? = null
        var prev: StatsSample? = null
        // Set from the answer; the WebSocket URL and closeSession both need it.
        var session: String? = null
        // The remote video track once onTrack reports it; cleared when WebRTC is dropped.
        var track: VideoTrack? = null
        /** Which transport carries the picture, fixed for the connection's life. */
        var via: String? = null

        /** False once the WebRTC side has been closed. */
        var pcOpen = true

        /** Starts the WebSocket if WebRTC has not carried a picture in time. */
        private val grace = Runnable {
            // Races only when the WebSocket is preferred or the peer is still CONNECTING. Any
            // other state, including connected with no picture yet, drops WebRTC in favour of the
            // WebSocket.
            val stillConnecting = pcOpen && pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTING
            if (stillConnecting) Log.add("live view: WebRTC still connecting after ${ms()} ms, racing the WebSocket")
            startWs(preferWebSocket || stillConnecting)
        }

        // Start of this attempt, which ms() measures from for the log lines.
        val started = System.currentTimeMillis()

        var addresses: Map<String, String> = emptyMap()

        /** Asks for a keyframe until a new frame arrives. */
        private val nudgeTick = object : Runnable {
            override fun run() {
                // Stops when the attempt is stale or a frame has arrived since the nudge began;
                // otherwise it repeats every 700 ms.
                if (!current() || lastFrame >= nudgeSince) return
                // Only the WebSocket player can be asked, so over WebRTC this only waits for the
                // frame.
                player?.askKeyframe()
                nudges++
                main.postDelayed(this, 700)
            }
        }

        private val frames = VideoSink {
            // Runs on a WebRTC thread, so only the frame size is read here and the rest is posted.
            val w = it.rotatedWidth
            val h = it.rotatedHeight
            post {
                // The first WebRTC frame chooses WebRTC if nothing has been chosen yet; after the
                // WebSocket has won, WebRTC frames are ignored.
                if (via == null) choose(WEBRTC)
                if (via == WEBRTC) onFrame(w, h)
            }
        }

        // Scheduled 15 s after start() and again when the WebSocket starts; cancelled by the first
        // frame.
        private val timeout = Runnable {
            fail("The live view did not start. Is the office computer reachable from here?")
        }

        /** A peer that never finishes gathering must not stall the offer forever. */
        private val gatherTimeout = Runnable { offer() }

        private val statsTick = object : Runnable {
            // Keeps reposting itself every second while this attempt is current; it starts with
            // the first frame. Each tick reads the carrying transport's counters into the readout.
            override fun run() {
                if (!current()) return
                val p = player
                if (via == WEBSOCKET && p != null) {
                    measure(listOf(StatEntry("inbound-rtp", WEBSOCKET, mapOf("kind" to "video", "bytesReceived" to p.bytes, "framesDecoded" to p.frames))), WEBSOCKET)
                } else if (pcOpen) {
                    pc.getStats { report ->
                        val entries = report.statsMap.values.map { StatEntry(it.type, it.id, it.members) }
                        post { measure(entries, WEBRTC) }
                    }
                }
                main.postDelayed(this, 1000)
            }
        }

        /** Rates against the previous sample; the host's round-trip time stands in where the report has none. */
        fun measure(report: List<StatEntry>, transport: String) {
            val (sample, readout) = readStats(report, prev, System.currentTimeMillis(), addresses)
            prev = sample
            _stats.value = _stats.value.copy(readout = readout?.copy(transport = transport, rttMs = readout.rttMs ?: lastRtt))
        }

        val pc: PeerConnection

        init {
            // A missing username or credential becomes an empty string for the server entry.
            val servers = iceServers.map { s -> PeerConnection.IceServer.builder(s.urls).setUsername(s.username ?: "").setPassword(s.credential ?: "").createIceServer() }
            val rtc = PeerConnection.RTCConfiguration(servers)
            rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Gathering once lets it reach COMPLETE, which triggers the offer.
            rtc.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            // Only when there are servers to relay through.
            if (relayOnly && servers.isNotEmpty()) rtc.iceTransportsType = PeerConnection.IceTransportsType.RELAY
            // A null factory result throws from the constructor, inside go().
            pc = factory.createPeerConnection(rtc, observer()) ?: error("could not create a peer connection")
        }

        fun nudge() {
            // Restarts the keyframe loop from now; the first check runs 700 ms later.
            main.removeCallbacks(nudgeTick)
            nudgeSince = System.currentTimeMillis()
            nudges = 0
            main.postDelayed(nudgeTick, 700)
        }

        /** Whether this is still the session's live attempt. */
        fun current() = !closed && conn === this && attempt == n

        /** Runs `block` on the main thread if this attempt is still current by then. */
        fun post(block: () -> Unit) {
            // Stale attempts drop the block at run time, not when it is posted.
            main.post { if (current()) block() }
        }

        fun ms() = System.currentTimeMillis() - started

        // Order matters: the transceivers and data channels must exist before createOffer so that
        // the offer describes them.
        fun start() {
            // Overall deadline for a first picture, on either transport.
            main.postDelayed(timeout, 15_000)
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
            // The audio transceiver is added only when sound was requested for this attempt.
            if (audio) pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
            control = pc.createDataChannel("control", DataChannel.Init())
            input = pc.createDataChannel("input", DataChannel.Init())
            // A stale pointer position is worthless, so this channel neither orders nor retransmits.
            pointer = pc.createDataChannel("pointer", DataChannel.Init().apply { ordered = false; maxRetransmits = 0 })
            // Only the control channel is observed; input and pointer are send-only from this
            // side.
            control?.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}

                override fun onStateChange() {}

                override fun onMessage(buffer: DataChannel.Buffer) {
                    // Copies the remaining bytes out of the buffer before decoding them as UTF-8;
                    // messages that cannot be parsed are dropped.
                    val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                    val m = parseControl(String(bytes, Charsets.UTF_8)) ?: return
                    // Handled on the main thread, and only while this attempt is current.
                    post { onControl(m) }
                }
            })
            // Offer, then local description, then a 2 s timer; gathering completion or the timer
            // calls offer(), whichever comes first. Candidates are sent inside the SDP rather than
            // trickled.
            pc.createOffer(
                object : Sdp() {
                    override fun onCreateSuccess(desc: SessionDescription) {
                        pc.setLocalDescription(object : Sdp() {
                            override fun onSetSuccess() {
                                main.postDelayed(gatherTimeout, 2_000)
                            }

                            override fun onSetFailure(error: String) {
                                // Each WebRTC setup failure is posted, so it fails only the
                                // current attempt.
                                post { fail("Could not start WebRTC: $error") }
                            }
                        }, desc)
                    }

                    override fun onCreateFailure(error: String) {
                        post { fail("Could not start WebRTC: $error") }
                    }
                },
                MediaConstraints(),
            )
        }

        fun offer() {
            // Runs once and only for the live attempt.
            if (offered || !current()) return
            offered = true
            // Cancels the gather timeout when gathering finished first.
            main.removeCallbacks(gatherTimeout)
            // The local description at this point contains the candidates gathered so far.
            val offer = pc.localDescription?.description
                ?: run { fail("Could not start WebRTC: no offer"); return }
            val offerSdp = if (blockWebRTC) withoutCandidates(offer) else offer
            // The resolution from connect() or the last in-place resize.
            val (width, height) = opened
            val request = Request.Builder()
                .url(client.url("stream"))
                .post(openRequest(offerSdp, width, height, quality, sessionId, audio).toRequestBody("application/json".toMediaType()))
                .build()
            // Posts the offer; the host's answer arrives asynchronously.
            client.okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    post {
                        // Unauthorized also fails the attempt, after the caller has been notified.
                        if (e.isUnauthorized()) onUnauthorized()
                        fail(e.message ?: "The server did not answer.")
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The code is read before use() consumes and closes the response.
                    val code = response.code
                    val body = response.use { it.body?.string() } ?: ""
                    post {
                        // Any non-2xx status fails with openFailure's reading of it, or with
                        // "HTTP 503" when it has none.
                        if (code !in 200..299) {
                            fail(openFailure(code, body, sessionId != null) ?: "HTTP $code")
                            return@post
                        }
                        // An answer that throws or parses to nothing is reported with a fixed message.
                        val answer = runCatching { parseAnswer(body) }.getOrNull() ?: run {
                            fail("The server sent an unreadable answer.")
                            return@post
                        }
                        accept(answer)
                    }
                }
            })
        }

        fun accept(answer: StreamAnswer) {
            // Stored first, because startWs cannot run without it.
            session = answer.session
            // Sound is decided only for attempts that asked for it. Ready sets Starting or Off
            // according to the wish; otherwise the wish is cleared and local playback stops.
            if (audio) {
                if (answer.audio == "ready") {
                    audioReady = true
                    _sound.value = if (wantSound) LiveSound.Starting else LiveSound.Off
                } else {
                    wantSound = false
                    audible(false)
                    _sound.value = LiveSound.Unavailable(
                        answer.audioReason ?: "This office computer cannot share its sound.")
                }
            }
            addresses = candidateAddresses(answer.answer ?: "")
            Log.add("live view: answered in ${ms()} ms, ${answer.width}×${answer.height}")
            // The grace period starts at the answer, not at start(): 1 s when the WebSocket is
            // preferred, 5 s otherwise.
            main.postDelayed(grace, if (preferWebSocket) REMEMBERED_GRACE_MS else WEBRTC_GRACE_MS)
            // The same stripping is applied to the answer, so neither side lists a candidate.
            val sdp = if (blockWebRTC) withoutCandidates(answer.answer ?: "") else answer.answer
            // Success needs no action, because the picture arrives through onTrack and then the
            // frame sink.
            pc.setRemoteDescription(
                object : Sdp() {
                    override fun onSetFailure(error: String) {
                        post { fail("Could not start WebRTC: $error") }
                    }
                },
                SessionDescription(SessionDescription.Type.ANSWER, sdp),
            )
        }

        /** Opens the WebSocket, beside WebRTC when racing, instead of it otherwise. */
        fun startWs(race: Boolean) {
            val sid = session
            // Starts at most once, only for the live attempt, only before a transport is chosen,
            // and only after an answer has supplied a session.
            if (!current() || via != null || player != null || sid == null) return
            val elapsed = ms()
            Log.add(
                if (race) "live view: WebSocket beside WebRTC after $elapsed ms (needed here last time)"
                else "live view: no WebRTC after $elapsed ms, using the WebSocket",
            )
            // When not racing, WebRTC is closed before the WebSocket opens.
            if (!race) dropWebRTC()
            main.removeCallbacks(timeout)
            // Gives the WebSocket a full 15 s of its own.
            main.postDelayed(timeout, 15_000)
            // The session id travels as a query parameter on the stream/ws path.
            val url = client.baseUrl.newBuilder().addPathSegments("stream/ws").addQueryParameter("session", sid).build().toString()
            // Keeps asking the new player for keyframes until its first frame arrives.
            nudge()
            player = WsPlayer(client.okHttpClient, url, egl.eglBaseContext, { sinks }, object : WsPlayer.Events {
                override fun frame(width: Int, height: Int) = post {
                    // The first WebSocket frame wins only if WebRTC has not already been chosen.
                    if (via == null) choose(WEBSOCKET)
                    if (via == WEBSOCKET) onFrame(width, height)
                }

                override fun control(text: String) = post { parseControl(text)?.let { onControl(it) } }

                // A closed WebSocket fails the attempt only when it carries the picture; while it
                // is merely racing, its closing is ignored.
                override fun close(code: Int, opened: Boolean) = post {
                    if (via == WEBSOCKET) fail(if (opened) "The live view connection closed ($code)." else "The live view connection could not open (${if (code > 0) "HTTP $code" else "no answer"}).")
                }
            })
        }

        fun choose(t: String) {
            // The first caller wins, and the transport never changes after that.
            if (via != null) return
            via = t
            // Cancelled so that a fallback cannot start after a transport has won.
            main.removeCallbacks(grace)
            Log.add("live view: $t carries the picture after ${ms()} ms")
            if (t == WEBRTC) {
                // WebRTC has won, so the racing WebSocket is closed.
                player?.close()
                player = null
            } else {
                // The WebSocket has won, so the peer connection, its channels and its audio go.
                dropWebRTC()
                // Sound is carried only by the WebRTC audio track.
                if (audioReady) {
                    audioReady = false
                    _sound.value = LiveSound.Unavailable("Sound plays only over a direct (WebRTC) connection; this connection carries the picture only.")
                }
            }
            // Always invoked on the main thread, once per connection.
            onTransport?.invoke(t)
        }

        /** Closes the WebRTC side: its track, channels and the peer connection. */
        fun dropWebRTC() {
            // Idempotent; both choose and close can reach it.
            if (!pcOpen) return
            pcOpen = false
            track?.let { for (s in sinks) it.removeSink(s); it.removeSink(frames) }
            track = null
            // Each channel is unregistered, closed and disposed, so no observer callback outlives
            // it.
            listOfNotNull(control, input, pointer).forEach { it.unregisterObserver(); it.close(); it.dispose() }
            control = null; input = null; pointer = null
            // Only closed here; close() disposes it later, and grace checks pcOpen before reading
            // its state.
            pc.close()
        }

        fun onTrack(t: VideoTrack) {
            track = t
            // The Conn's own sink goes on first, so the first frame can choose the transport; the
            // views' sinks follow.
            t.addSink(frames)
            for (s in sinks) t.addSink(s)
        }

        fun onFrame(w: Int, h: Int) {
            lastFrame = System.currentTimeMillis()
            val s = _state.value
            // The first frame of the attempt marks it Connected with its size, cancels the
            // deadline, starts the stats tick, grants the requested control, asks for sound and
            // schedules a refit.
            if (s.status == LiveStatus.Connecting) {
                main.removeCallbacks(timeout)
                Log.add("live view: first picture after ${ms()} ms, ${w}×$h")
                _state.value = s.copy(status = LiveStatus.Connected, detail = "", width = w, height = h)
                main.postDelayed(statsTick, 1000)
                // Succeeds because the status was set to Connected just above.
                if (takeControl) setControl(true)
                if (wantSound) sendSound(true)
                main.removeCallbacks(resizeTask)
                // Catches view reports made while connecting, which refit ignored because it needs
                // Connected.
                main.postDelayed(resizeTask, 300)
                return
            }
            // Later frames update the state only when the size changes.
            if (w != s.width || h != s.height) _state.value = s.copy(width = w, height = h)
        }

        fun onControl(m: Control) {
            when (m) {
                is Control.Stats -> {
                    // A round-trip time of zero or less is stored as null.
                    lastRtt = m.rttMs.takeIf { it > 0 }
                    _stats.value = _stats.value.copy(kbps = m.kbps, loss = m.loss)
                }
                is Control.Ended -> fail(m.message)
                is Control.Error -> Log.add("live view: ${m.about}: ${m.message}")
                is Control.Cursor -> _cursor.value = m.x to m.y
                is Control.Audio -> when {
                    // A reported state counts only if it matches what is wanted now.
                    m.state == "on" && wantSound -> _sound.value = LiveSound.On
                    // A report that contradicts the current wish, such as "on" after the user
                    // turned sound off, is ignored.
                    m.state == "off" && !wantSound -> _sound.value = LiveSound.Off
                    // Either state clears the wish and stops local playback; "error" becomes
                    // Failed and "unavailable" becomes Unavailable.
                    m.state == "unavailable" || m.state == "error" -> {
                        wantSound = false
                        audible(false)
                        val detail = m.message.ifBlank { "The sound stopped." }
                        Log.add("live view sound: $detail")
                        _sound.value = if (m.state == "error") LiveSound.Failed(detail) else LiveSound.Unavailable(detail)
                    }
                    else -> {}
                }
            }
        }

        /** Asks the host to start or stop the sound; only WebRTC carries it. */
        fun sendSound(on: Boolean) {
            // Sound needs the host's audio to be ready and WebRTC to carry the picture.
            if (!audioReady || via != WEBRTC) return
            send(control, audioMessage(on))
        }

        fun send(channel: DataChannel?, text: String): Boolean {
            // Once the WebSocket has won, every message goes through the player and the channel
            // argument is ignored; while racing, messages still use the data channels.
            if (via == WEBSOCKET) {
                val p = player ?: return false
                p.send(text); return true
            }
            // Returns false when the channel is missing or not yet open, which refit relies on to
            // fall back to reopening.
            if (channel == null || channel.state() != DataChannel.State.OPEN) return false
            // Sent as a text message (binary = false) in UTF-8.
            return channel.send(DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false))
        }

        fun fail(detail: String) {
            // Only the live attempt can fail; attempt++ and conn = null come before close() so
            // that its own callbacks stop.
            if (!current()) return
            Log.error("live view: $detail")
            attempt++
            conn = null
            close()
            _modifiers.value = emptySet()
            _state.value = LiveState(LiveStatus.Error, detail)
            _stats.value = StreamStats()
        }

        /** Tells the host to let the stream go at once. */
        fun closeSession(id: String) {
            // Asks the host, with DELETE on stream/{id}, to release the session at once.
            val request = Request.Builder().url(client.url("stream/$id")).delete().build()
            // Best effort.
            client.okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}

                // The body is closed so the connection can be reused; the result is ignored.
                override fun onResponse(call: Call, response: Response) = response.close()
            })
        }

        fun close() {
            // Idempotent. Timers are cancelled, then the player, the session, the track and WebRTC
            // are torn down in that order.
            if (closed) return
            release()
            closed = true
            main.removeCallbacks(timeout)
            main.removeCallbacks(gatherTimeout)
            main.removeCallbacks(statsTick)
            main.removeCallbacks(nudgeTick)
            main.removeCallbacks(grace)
            player?.close()
            player = null
            session?.let(::closeSession)
            track?.let { for (s in sinks) it.removeSink(s); it.removeSink(frames) }
            track = null
            dropWebRTC()
            // Disposed even when dropWebRTC returns early, because the peer connection is still
            // allocated after close.
            pc.dispose()
        }

        private fun observer() = object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}

            override fun onIceConnectionReceivingChange(receiving: Boolean) {}

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                // Gathering completion triggers the offer on the main thread, unless the 2 s
                // timeout already did.
                if (state == PeerConnection.IceGatheringState.COMPLETE) post { offer() }
            }

            override fun onIceCandidate(candidate: IceCandidate) {}

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

            override fun onAddStream(stream: MediaStream) {}

            override fun onRemoveStream(stream: MediaStream) {}

            override fun onDataChannel(channel: DataChannel) {}

            override fun onRenegotiationNeeded() {}

            override fun onTrack(transceiver: RtpTransceiver) {
                // Audio tracks are ignored here, since the audio device module plays them
                // directly.
                val t = transceiver.receiver.track() as? VideoTrack ?: return
                post { onTrack(t) }
            }
        }
    }

    /** An SdpObserver that ignores every callback it does not override. */
    private abstract class Sdp : SdpObserver {
        /**
         * Every callback does nothing by default, so each use overrides only the outcomes it
         * handles.
         */
        override fun onCreateFailure(error: String) {}

        override fun onCreateSuccess(desc: SessionDescription) {}

        override fun onSetFailure(error: String) {}

        override fun onSetSuccess() {}
    }

    companion object {
        /** The transport names passed to `onTransport`. */
        const val WEBRTC = "WebRTC"
        /**
         * Also stored in via, where it is compared to decide how messages are sent.
         */
        const val WEBSOCKET = "WebSocket"

        /** How long WebRTC gets before the WebSocket starts, when the WebSocket is preferred. */
        private const val REMEMBERED_GRACE_MS = 1000L

        /** How long WebRTC gets before the WebSocket starts otherwise. */
        private const val WEBRTC_GRACE_MS = 5_000L

        /**
         * Shared by the focus request and the audio module, so both describe the same media
         * playback.
         */
        private val MEDIA = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        /**
         * Fed by the audio module's playback callback, and started and stopped by audible().
         */
        private val playback = PlaybackMeter()

        /** EGL context, peer-connection factory and audio module, once built. */
        private var created: Triple<EglBase, PeerConnectionFactory, JavaAudioDeviceModule>? = null

        /** Builds the process-wide EGL context, factory and audio module on first use. */
        @Synchronized
        private fun shared(context: Context): Triple<EglBase, PeerConnectionFactory, JavaAudioDeviceModule> {
            // Synchronized and cached, so the first caller builds the objects and every later
            // caller gets the same ones for the life of the process.
            created?.let { return it }
            // Initialisation must happen before any factory or module is built.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
            val egl = EglBase.create()
            val audio = JavaAudioDeviceModule.builder(context)
                .setAudioAttributes(MEDIA).setUseStereoOutput(true)
                .setUseHardwareAcousticEchoCanceler(false).setUseHardwareNoiseSuppressor(false)
                // Measures the samples played, to log whether sound arrived.
                .setPlaybackSamplesReadyCallback { samples ->
                    playback.add(samples.data, samples.channelCount)
                }
                .createAudioDeviceModule()
            // Playback only, muted until the user asks for sound.
            audio.setAudioRecordEnabled(false)
            // Muted until audible(true) unmutes it.
            audio.setSpeakerMute(true)
            // Decoders and encoders are built on the shared EGL context, so decoded frames can be
            // drawn with eglContext.
            val factory = PeerConnectionFactory.builder().setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
                .setAudioDeviceModule(audio)
                .createPeerConnectionFactory()
            // Kept in created, which lets audible(false) mute the module without building
            // anything.
            return Triple(egl, factory, audio).also { created = it }
        }
    }
}
