package com.renralio.mob.ui.chat

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.renralio.mob.MobApplication
import com.renralio.mob.data.ApiClient
import com.renralio.mob.ui.idle
import com.renralio.mob.ui.node
import com.renralio.mob.ui.nodes
import com.renralio.mob.ui.pairWith
import com.renralio.mob.ui.roots
import com.renralio.mob.ui.shown
import com.renralio.mob.ui.theme.MobTheme
import com.renralio.mob.ui.type
import com.renralio.mob.ui.waitFor
import com.renralio.mob.viewmodel.AppState
import keystore.AndroidKeyStoreStandIn
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** A real AppState paired with stubs/mobd, and a way to host a screen of it. */
abstract class StubbedChat(turnMillis: Long, collaboration: Boolean = false) {
    private val dir: Path = Files.createTempDirectory("mobd")
    private val options = mobd.Mobd.Options().apply {
        port = 0; this.dir = this@StubbedChat.dir; this.turnMillis = turnMillis; this.collaboration = collaboration
    }
    protected var server: mobd.Mobd = mobd.Mobd.start(options)
    protected lateinit var state: AppState
    protected lateinit var activity: ComponentActivity

    /** The server as another client sees it. */
    protected val api get() = ApiClient(server.baseUrl(), state.apiClient.token).api

    /**
     * What a device's frames do for the screen: the paused clock moves on, a frame at a time and
     * slower than real time, so each frame is done before the next is due, and the Compose roots
     * are measured and laid out, as each draw pass would, for the host draws none.
     */
    private val frames = Thread {
        // Asynchronous, as vsync is: a traversal waiting for the next frame holds plain messages back.
        val main = Handler.createAsync(Looper.getMainLooper())
        val pending = AtomicBoolean(false)
        try {
            while (true) {
                Thread.sleep(40)
                if (pending.compareAndSet(false, true)) main.post {
                    try {
                        SystemClock.sleep(16)
                        roots().forEach { it.measureAndLayoutForTest() }
                    } finally {
                        pending.set(false)
                    }
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    @Before fun pair() {
        // Compose keeps the main thread's Choreographer from one test to the next, and a
        // Choreographer skips frames timed before its last one: each test's clock starts later.
        SystemClock.sleep(System.nanoTime() / 1_000_000)
        // Frames come only as the clock moves, not one on the heels of the other while something
        // animates.
        ShadowChoreographer.setPaused(true)
        frames.start()
        AndroidKeyStoreStandIn.install()
        state = (RuntimeEnvironment.getApplication() as MobApplication).appState
        state.foreground = true
        pairWith(state, server)
        waitFor("health") { state.health.value != null }
    }

    @After fun stop() {
        // Leave no frame pending: Compose's dispatcher outlives the test and, with a frame still
        // asked for, would wait on it for good once the Choreographer's queue is reset.
        hosting?.pause()?.stop()?.destroy()
        repeat(10) { SystemClock.sleep(20); idle() }
        frames.interrupt()
        state.chat.attach(state.apiClient, "", false)
        server.stop()
        dir.toFile().deleteRecursively()
    }

    private var hosting: ActivityController<ComponentActivity>? = null

    protected fun show(content: @Composable () -> Unit) {
        hosting = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = hosting!!.get()
        activity.setContent { MobTheme { content() } }
        idle()
    }

    /** Starts the server again on its port and folder, after [mobd.Mobd.stop]. */
    protected fun restart() {
        server = mobd.Mobd.start(options.apply { port = server.port() })
    }

    /** Types [value] into the field labelled [label], and waits for the screen to show it. */
    protected fun enter(label: String, value: String) {
        type(label, value)
        waitFor("“$value” in $label") { value in shown() }
    }

    /** Whether the control that says [text] can be used. */
    protected fun enabled(text: String): Boolean {
        var n: SemanticsNode? = node(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n != null && !n.config.contains(SemanticsProperties.Disabled)
    }

    /** Scrolls the first scrollable list on screen to its row [index], as a fling there would. */
    protected fun scrollTo(index: Int) {
        nodes().first { it.config.contains(SemanticsActions.ScrollToIndex) }.config[SemanticsActions.ScrollToIndex].action!!(index)
        idle()
    }
}
