/*
 * Tests the desktop drawer and the Live view against a mobd server whose turns take 1500 ms, on
 * the application's AppState. Setup installs AndroidKeyStoreStandIn and VideoDecoderStandIn before
 * pairing. A turn sent through state.chat gives its conversation a desktop, and the Live view is
 * composed to follow showLiveView. The stream reaches the WebSocket after WebRTC's grace runs out
 * on the main looper's clock, which advanceUntil moves forward. Checks compare the picture decoded
 * on the phone with the one the server last sent, and read clicks, pointer position, scrolling and
 * typed text back from the server's stream.
 */
package com.renralio.mob.ui.desktop

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import codec.VideoDecoderStandIn
import com.renralio.mob.MobApplication
import com.renralio.mob.data.CLOSE_DESKTOP_WARNING
import com.renralio.mob.data.NO_DESKTOP
import com.renralio.mob.data.SEEDED
import com.renralio.mob.data.bytes
import com.renralio.mob.stream.LiveStatus
import com.renralio.mob.ui.click
import com.renralio.mob.ui.idle
import com.renralio.mob.ui.node
import com.renralio.mob.ui.pairWith
import com.renralio.mob.ui.roots
import com.renralio.mob.ui.showing
import com.renralio.mob.ui.shown
import com.renralio.mob.ui.theme.MobTheme
import com.renralio.mob.ui.type
import com.renralio.mob.ui.waitFor
import com.renralio.mob.viewmodel.AppState
import java.nio.file.Files
import java.time.Duration
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import mobd.Mobd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The desktop drawer and the Live view on a real AppState against stubs/mobd. */
@RunWith(RobolectricTestRunner::class)
class DesktopTest {
    /**
     * Each test gets its own temporary folder and a server on a free port, chosen through port 0.
     */
    private val dir = Files.createTempDirectory("mobd")
    private val server = Mobd.start(Mobd.Options().apply { port = 0; this.dir = this@DesktopTest.dir; turnMillis = 1500 })
    private lateinit var appState: AppState

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        VideoDecoderStandIn.install()
        appState = (RuntimeEnvironment.getApplication() as MobApplication).appState
        pairWith(appState, server)
        waitFor("health") { appState.health.value != null }
    }

    @After fun tearDown() {
        // The Live view is closed first, so the stream ends before the server stops.
        appState.closeLiveView()
        idle()
        appState.chat.attach(appState.apiClient, "", false)
        server.stop()
        dir.toFile().deleteRecursively()
    }

    /** Runs a turn in the open conversation (a new one when none is open) until its desktop runs; its id. */
    private fun turn(prompt: String): String {
        // With no conversation open, send starts a new one, and currentId then names it.
        appState.chat.send(prompt)
        waitFor("the desktop") {
            // Desktops are keyed by conversation id, and the wait ends once this conversation's
            // desktop reads running.
            appState.chat.currentId.value?.let { appState.desktops.desktops.value[it]?.state == "running" } == true
        }
        return appState.chat.currentId.value!!
    }

    private fun show(content: @Composable () -> Unit): View {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MobTheme { content() } }
        idle()
        return activity.window.decorView
    }

    /** The Live view, shown while AppState says so, as the chat shows it. */
    private fun openLiveView(): View {
        // The view is composed only while showLiveView is true, so it appears when openLiveView is
        // called after composing.
        val root = show {
            val open by appState.showLiveView.collectAsState()
            if (open) LiveView(appState)
        }
        appState.openLiveView()
        idle()
        return root
    }

    /** Runs the main looper with its clock moved [stepMs] a turn until [done]: WebRTC's grace runs on that clock. */
    private fun advanceUntil(what: String, stepMs: Long = 100, done: () -> Boolean) {
        // The 30-second limit is measured in wall time with nanoTime, because the looper's clock
        // is the one being moved.
        val end = System.nanoTime() + 30_000_000_000L
        while (!done()) {
            // idleFor moves the paused main looper clock by stepMs and runs whatever falls due,
            // for example 100 ms per pass by default.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (System.nanoTime() > end) fail("timed out on $what; state ${appState.stream.state.value}; shown: ${shown()}")
            // The short real sleep lets other threads make progress between passes.
            Thread.sleep(5)
        }
    }

    /** WebRTC carries nothing here, so after its grace the WebSocket brings the first picture. */
    private fun awaitPicture(conversation: String) {
        // A viewer appearing on the server's WebSocket shows the stream has moved there; Connected
        // then follows with the first picture.
        advanceUntil("the WebSocket") { server.stream().viewers(conversation) > 0 }
        waitFor("the first picture") { appState.stream.state.value.status == LiveStatus.Connected }
    }

    /** Whether the picture last decoded on the phone is, pixel for pixel, the one the desktop last sent. */
    private fun showsTheDesktop(conversation: String): Boolean {
        // A null picture on either side means there is nothing to compare yet, so the result is
        // false.
        val sent = server.stream().picture(conversation) ?: return false
        val shown = VideoDecoderStandIn.shown() ?: return false
        if (shown.width != sent.width || shown.height != sent.height) return false
        // getPixels fills the array row by row with a stride of width, the layout sent.argb is
        // compared in; for example, a 4×3 picture gives 12 ints.
        val pixels = IntArray(sent.width * sent.height)
        shown.getPixels(pixels, 0, sent.width, 0, 0, sent.width, sent.height)
        return pixels.contentEquals(sent.argb)
    }

    @Test fun theDrawerListsADesktopWithItsMemoryAndDiskSeedsFromItAndClosesIt() {
        val id = turn("plan the trip")
        var closed = false
        show { DesktopDrawer(appState) { closed = true } }
        node("plan the trip")
        // getValue throws if the desktop is missing, which fails the test early.
        val d = appState.desktops.desktops.value.getValue(id)
        // The summary formats the same byte counts the state holds with bytes, joined by a middle
        // dot.
        assertTrue(shown().toString(), showing("${bytes(d.memoryBytes)} memory · ${bytes(d.diskBytes)} disk", substring = true))
        node("Memory: ", substring = true)
        node("Disk: ", substring = true)

        // Seeding shows the SEEDED message, which OK dismisses.
        click("Seed new conversations")
        node(SEEDED)
        click("OK")
        click("Close desktop")
        node(CLOSE_DESKTOP_WARNING)
        click("Close")
        node("No desktops. A conversation's desktop starts with its first turn.")
        // After the desktop is closed, the server lists no desktops at all.
        assertEquals(emptyList<Any>(), runBlocking { appState.apiClient.api.listDesktops() }.desktops)
        // Closing a desktop must not close the drawer.
        assertFalse(closed)
    }

    @Test fun theLiveViewShowsTheDesktopTakesControlTypesAndCloses() {
        val id = turn("write the report")
        openLiveView()
        awaitPicture(id)
        val state = appState.stream.state.value
        assertTrue(state.width > 0 && state.height > 0)
        // The size shows as width×height, for example 1280×720 when the stream reports those
        // values.
        node("${state.width}×${state.height}", substring = true)
        waitFor("the desktop's picture") { showsTheDesktop(id) }
        // Kept so the picture after typing can be told apart from this one.
        val before = server.stream().picture(id)!!.argb

        click("Control")
        waitFor("control") { appState.stream.state.value.control }
        click("Keyboard")
        type("Type on the office computer", "hello")
        waitFor("the text on the desktop") { server.stream().typed(id) == "hello" }
        // Both must hold: the phone shows the server's latest picture, and that picture has
        // changed since the typing.
        waitFor("the typed text in the picture") { showsTheDesktop(id) && !server.stream().picture(id)!!.argb.contentEquals(before) }

        click("Close")
        assertFalse(appState.showLiveView.value)
        // Close hides the view and returns the stream to Idle at once, while the server's session
        // ends shortly after.
        assertEquals(LiveStatus.Idle, appState.stream.state.value.status)
        waitFor("the stream to end") { server.stream().sessions() == 0 }
    }

    /** A turn's desktop in the Live view, under control: its conversation and the window's root. */
    private fun inControl(prompt: String): Pair<String, View> {
        val id = turn(prompt)
        val root = openLiveView()
        awaitPicture(id)
        click("Control")
        return id to root
    }

    /** The point of the window [fx] across and [fy] down the Live view. */
    private fun pointAt(fx: Float, fy: Float): Pair<Float, Float> {
        // Adds a fraction of the root view's size to its position in the window; for example, a
        // view at x 0 that is 400 px wide gives 100 for fx 0.25.
        val view = roots().first() as View
        val at = IntArray(2).also(view::getLocationInWindow)
        return at[0] + view.width * fx to at[1] + view.height * fy
    }

    /** Sends one touch event with the given fingers, each an x, y pair in the window. */
    private fun touch(root: View, t: Long, action: Int, vararg fingers: Pair<Float, Float>) {
        // Pointer ids run 0, 1 and on in finger order, and every pointer is a finger.
        val ids = Array(fingers.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val at = Array(fingers.size) { MotionEvent.PointerCoords().apply { x = fingers[it].first; y = fingers[it].second; pressure = 1f; size = 1f } }
        // Every event in one gesture shares the downTime t, while eventTime is the current uptime,
        // and idle lets Compose handle the event before the next one.
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, fingers.size, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0))
        idle()
    }

    @Test fun aTapInControlClicksTheDesktopWhereThePictureWasTouched() {
        val (id, root) = inControl("open the browser")
        // A quarter across, half way down the view: the picture is fitted in the middle of it.
        val p = pointAt(0.25f, 0.5f)
        val t = SystemClock.uptimeMillis()
        touch(root, t, MotionEvent.ACTION_DOWN, p)
        touch(root, t, MotionEvent.ACTION_UP, p)
        // Because the picture is centred in the view, the tap maps to a single click at 0.25, 0.5
        // of the desktop, within 0.01 on each axis.
        waitFor("the click") { server.stream().clicks(id) == 1 }
        val (px, py) = server.stream().pointer(id).let { it[0] to it[1] }
        assertEquals(0.25, px, 0.01)
        assertEquals(0.5, py, 0.01)
    }

    @Test fun aTwoFingerTapRightClicksAndATwoFingerMoveScrolls() {
        val (id, root) = inControl("open the editor")
        val a = pointAt(0.25f, 0.5f)
        val b = pointAt(0.75f, 0.5f)
        val y = a.second
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action's index bits means the
        // second finger going down.
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val secondUp = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        // Both fingers down, still, and up: a right click between them.
        var t = SystemClock.uptimeMillis()
        touch(root, t, MotionEvent.ACTION_DOWN, a)
        touch(root, t, second, a, b)
        touch(root, t, secondUp, a, b)
        touch(root, t, MotionEvent.ACTION_UP, a)
        waitFor("the right click") { server.stream().clicks(id) == 1 }
        assertEquals("right", server.stream().clicked(id))
        // The right click lands halfway across, at the midpoint of fingers placed at 0.25 and
        // 0.75.
        assertEquals(0.5, server.stream().pointer(id)[0], 0.01)

        // Both fingers moving up scroll the page down.
        t = SystemClock.uptimeMillis()
        touch(root, t, MotionEvent.ACTION_DOWN, a)
        touch(root, t, second, a, b)
        // Five moves of 40 px each raise both fingers by 200 px in all, which matches the
        // positions used when they lift.
        for (step in 1..5) touch(root, t, MotionEvent.ACTION_MOVE, a.first to y - 40f * step, b.first to y - 40f * step)
        touch(root, t, secondUp, a.first to y - 200f, b.first to y - 200f)
        touch(root, t, MotionEvent.ACTION_UP, a.first to y - 200f)
        waitFor("the scroll") { server.stream().scrolled(id) > 0 }
        // The scroll adds no click, so the count stays at the earlier right click's 1.
        assertEquals(1, server.stream().clicks(id))
    }

    @Test fun withNoDesktopYetTheLiveViewSaysSoAndComesBackWhenTheDesktopStarts() {
        val id = turn("first turn")
        // Closing the desktop before opening the view leaves nothing to stream, so the view shows
        // NO_DESKTOP with Reconnect.
        appState.desktops.close(id)
        waitFor("the desktop to close") { id !in appState.desktops.desktops.value }
        openLiveView()
        node(NO_DESKTOP)
        node("Reconnect")

        // A second turn in the same conversation starts its desktop again, and the open view
        // connects to it without a Reconnect click.
        turn("second turn")
        awaitPicture(id)
        waitFor("the desktop's picture") { showsTheDesktop(id) }
        assertFalse(showing(NO_DESKTOP))
    }

    @Test fun aDesktopThatClosesEndsTheLiveViewAndReconnectSaysWhy() {
        val id = turn("sketch a logo")
        openLiveView()
        awaitPicture(id)
        appState.desktops.close(id)
        node("The conversation's desktop closed.")
        // The closed desktop leaves the stream in Error, and Reconnect then reports that there is
        // no desktop.
        assertEquals(LiveStatus.Error, appState.stream.state.value.status)
        click("Reconnect")
        node(NO_DESKTOP)
    }

    @Test fun aNewQualityIsKeptAndReconnectsTheStream() {
        val id = turn("watch the build")
        openLiveView()
        awaitPicture(id)
        click("Auto")
        click("Low")
        // The picked quality is saved on the active machine as low.
        assertEquals("low", appState.activeMachine!!.liveQuality)
        // The clock moves 20 ms a pass until the stream is Connected again with Low shown.
        advanceUntil("the stream at the new quality", stepMs = 20) {
            appState.stream.state.value.status == LiveStatus.Connected && showing("Low")
        }
        waitFor("the desktop's picture") { showsTheDesktop(id) }
    }

    @Test fun soundOverTheWebSocketSaysWhyItIsUnavailable() {
        val id = turn("play a song")
        openLiveView()
        awaitPicture(id)
        click("Sound")
        // Over the WebSocket, sound is not offered, and the dialog names the direct WebRTC
        // connection it would need.
        node("Sound unavailable")
        node("direct (WebRTC) connection", substring = true)
        click("OK")
    }
}
