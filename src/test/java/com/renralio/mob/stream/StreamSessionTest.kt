/*
 * Drives StreamSession against a MockWebServer that answers the POST /stream open with a preset
 * response and upgrades /stream/ws. Once the socket opens, the server sends a single keyframe and
 * records each key and text message it receives. A fake AVC decoder, registered through
 * Robolectric's codec shadows, posts to its surface on each input, which lets the session report
 * Connected. The main looper is paused, so helpers advance it in steps while they poll. The tests
 * then check the open request, open failures, the key events sent for chords and how typed text is
 * split.
 */
package com.renralio.mob.stream

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import com.google.gson.JsonParser
import com.renralio.mob.data.ApiClient
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * StreamSession on the WebRTC stand-in against a MockWebServer. WebRTC never connects here, so
 * input reaches the host only once the WebSocket carries the picture: the server sends one
 * keyframe, a fake Robolectric AVC decoder "renders" it into WsPlayer's surface, and the first
 * frame makes the session Connected with control.
 */
@RunWith(RobolectricTestRunner::class)
class StreamSessionTest {
    private val server = MockWebServer()
    private val session = StreamSession(RuntimeEnvironment.getApplication())
    /**
     * Robolectric's shadow of the main looper, used to run queued work and to move its clock.
     */
    private val main = shadowOf(Looper.getMainLooper())
    /**
     * The response to the open POST; each test sets it before connecting, and 500 is the default.
     */
    private var answer = MockResponse().setResponseCode(500)
    /**
     * Filled on the server's socket thread and drained on the test thread, hence a blocking queue.
     */
    private val hostGot = LinkedBlockingQueue<String>() // key and text messages the host received

    /** One keyframe: header (1, pts 1000, key bit) + SPS, PPS and an IDR slice. */
    private val keyframe = byteArrayOf(1, 0, 0, 0, 0, 0, 0, 0x03, 0xE8.toByte(), 1) +
        byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1F, 0, 0, 0, 1, 0x68, 0xCE.toByte(), 0x3C, 0x80.toByte(), 0, 0, 1, 0x65, 0x88.toByte())

    @Before fun setUp() {
        // Routes by path first, so the WebSocket upgrade wins; any other POST gets the current
        // answer, and everything else gets an empty 200.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.startsWith("/stream/ws") -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // Sends the keyframe as soon as the socket opens, so the decoder gets its
                        // first input without waiting on the client.
                        webSocket.send(keyframe.toByteString())
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        val t = JsonParser.parseString(text).asJsonObject.get("t").asString
                        // Other message kinds are ignored, so tests compare only key and text
                        // input.
                        if (t == "key" || t == "text") hostGot.add(text)
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Answers the client's close so that the socket finishes closing during
                        // tearDown.
                        webSocket.close(1000, null)
                    }
                })
                request.method == "POST" -> answer
                else -> MockResponse()
            }
        }
        server.start()
        // A decoder that renders each input into its output surface, as a real one would.
        val codec = object : ShadowMediaCodec.CodecConfig.Codec {
            // Set when the codec is configured and read on each input, which may happen on
            // different threads.
            @Volatile var surface: Surface? = null
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                this.surface = surface
            }

            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {
                // Locking and posting the canvas counts as a frame rendered to the surface.
                surface?.let { it.unlockCanvasAndPost(it.lockCanvas(null)) }
            }
        }
        // Lists an AVC decoder up to 1920 by 1080 that outputs to a surface, so the session can
        // find one.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("fake.avc.decoder").setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).build(),
            ).build(),
        )
        // Binds the codec above to that name, with 1 shl 16 (65536 bytes) for both the input and
        // the output buffer size.
        ShadowMediaCodec.addDecoder("fake.avc.decoder", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16, codec))
    }

    @After fun tearDown() {
        // Disconnects, then idles so that the queued closing work runs before the server shuts
        // down.
        session.disconnect()
        main.idle()
        server.shutdown()
    }

    /** Runs the main looper, its clock moved `stepMs` a turn, until `done`; at most ~10 s real time. */
    private fun until(what: String, stepMs: Long = 0, done: () -> Boolean) {
        repeat(2000) {
            // Checks done before idling, so a condition that already holds returns without moving
            // the clock.
            if (done()) return
            // A step of 0 runs only work already due, while a positive step also fires delayed
            // posts such as deadlines.
            main.idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what; state ${session.state.value}")
    }

    private fun connect(control: Boolean = false): RecordedRequest {
        // Asks for a 1000 by 700 screen with resizing off;
        // connectPostsTheOfferAndShowsAnOpenFailure asserts that the request carries 1024 and 704.
        session.connect(ApiClient(server.url("/").toString(), null), LiveQuality.High, canResize = false, screen = 1000 to 700, control = control, preferWebSocket = true)
        var request: RecordedRequest? = null
        // takeRequest waits 5 ms a turn, so the looper keeps running between polls; the first
        // request taken is the open POST.
        until("the open request") { request = server.takeRequest(5, TimeUnit.MILLISECONDS); request != null }
        return request!!
    }

    /** Connected with control, the picture on the WebSocket. */
    private fun connectOverWebSocket() {
        // This answer also carries a session and a size, which the answer in
        // anUnreadableAnswerEndsInError lacks.
        answer = MockResponse().setBody("""{"session":"s1","answer":"v=0\r\n","width":1920,"height":1080}""")
        connect(control = true)
        // 10 ms of looper time a turn: past WebRTC's 1 s grace (the WebSocket is preferred), well
        // inside the 15 s deadline for a first picture.
        until("the first WebSocket frame", stepMs = 10) { session.state.value.status == LiveStatus.Connected }
        assertTrue(session.state.value.control)
    }

    /**
     * Waits up to 5 s for each of n messages, then 100 ms more to check that none follow; n = 0
     * only checks for extras.
     */
    private fun hostMessages(n: Int): List<String> = List(n) {
        hostGot.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("host got only $it of $n messages")
    }.also { Thread.sleep(100); assertNull("more messages than expected", hostGot.poll()) }

    private fun key(code: String, down: Boolean) = keyMessage(code, down)

    @Test fun connectPostsTheOfferAndShowsAnOpenFailure() {
        val body = """{"error":"nothing to show","code":"no_desktop"}"""
        answer = MockResponse().setResponseCode(404).setBody(body)
        // The 404 answer makes the open fail, and connect returns the request the server received.
        val request = connect()
        assertEquals("POST", request.method)
        assertEquals("/stream", request.path)
        val json = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertTrue(json.get("offer").asString.contains("m=video"))
        // The 1000 by 700 screen becomes 1024 by 704 in the request.
        assertEquals(1024, json.get("maxWidth").asInt)
        assertEquals(704, json.get("maxHeight").asInt)
        assertEquals("high", json.get("quality").asString)
        // No session ID was given and audio was off, so neither field is sent.
        assertFalse(json.has("sessionId") || json.has("audio"))
        until("the error") { session.state.value.status == LiveStatus.Error }
        // The detail shown is whatever openFailure makes of the same status and body.
        assertEquals(openFailure(404, body, perSession = false), session.state.value.detail)
    }

    @Test fun anUnreadableAnswerEndsInError() {
        // This answer has only SDP, without the session and size the good answer carries, and the
        // session rejects it.
        answer = MockResponse().setBody("""{"answer":"v=0"}""")
        connect()
        until("the error") { session.state.value.status == LiveStatus.Error }
        assertEquals("The server sent an unreadable answer.", session.state.value.detail)
    }

    @Test fun chordsHoldModifiersForOneKey() {
        connectOverWebSocket()
        // Toggled modifiers are pressed in the order toggled before the next key, then released in
        // reverse after it.
        session.toggleModifier(LiveKeys.XK_CONTROL_L)
        session.toggleModifier(LiveKeys.XK_SHIFT_L)
        session.tapKey(LiveKeys.XK_LEFT)
        assertEquals(
            listOf(key("ControlLeft", true), key("ShiftLeft", true), key("ArrowLeft", true), key("ArrowLeft", false), key("ShiftLeft", false), key("ControlLeft", false)),
            hostMessages(6),
        )
        assertEquals(emptySet<Int>(), session.modifiers.value)
        session.tapKey(LiveKeys.XK_TAB) // the chord is gone after one key
        assertEquals(listOf(key("Tab", true), key("Tab", false)), hostMessages(2))

        session.toggleModifier(LiveKeys.XK_ALT_L)
        session.tapKey(0x1234) // no key code: nothing sent, the modifier stays
        session.type('!') // no shortcut code: plain text, the modifier stays
        assertEquals(listOf(textMessage("!")), hostMessages(1))
        assertEquals(setOf(LiveKeys.XK_ALT_L), session.modifiers.value)
        // Q has a shortcut code, so with Alt held it goes out as key events rather than as text.
        session.type('Q')
        assertEquals(listOf(key("AltLeft", true), key("KeyQ", true), key("KeyQ", false), key("AltLeft", false)), hostMessages(4))
        // Newline maps to Enter, and q, with no modifier held, goes out as text.
        session.type('\n')
        session.type('q')
        assertEquals(listOf(key("Enter", true), key("Enter", false), textMessage("q")), hostMessages(3))

        session.toggleModifier(LiveKeys.XK_CONTROL_L)
        session.setControl(false) // without control nothing goes out, and the chord is dropped
        assertEquals(emptySet<Int>(), session.modifiers.value)
        session.tapKey(LiveKeys.XK_TAB)
        session.type('x')
        session.typeText("xyz")
        // hostMessages(0) waits only to show that nothing arrived.
        assertEquals(emptyList<String>(), hostMessages(0))
    }

    @Test fun typeTextGoesInPiecesOf4096() {
        connectOverWebSocket()
        // 10,000 letters cycling from a to z.
        val text = (0 until 10_000).map { 'a' + it % 26 }.joinToString("")
        session.typeText(text)
        // 4096 + 4096 + 1808 characters give three text messages, sent in order.
        assertEquals(text.chunked(4096).map(::textMessage), hostMessages(3))
    }
}
