package com.renralio.mob

import com.renralio.mob.ui.click
import com.renralio.mob.ui.node
import com.renralio.mob.ui.pairWith
import com.renralio.mob.ui.roots
import com.renralio.mob.ui.showing
import com.renralio.mob.ui.waitFor
import codec.VideoDecoderStandIn
import keystore.AndroidKeyStoreStandIn
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app's start: MainActivity through MobApplication, as a user opens it, against stubs/mobd. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val dir = Files.createTempDirectory("mobd")
    private val server = mobd.Mobd.start(mobd.Mobd.Options().apply { port = 0; this.dir = this@AppStartTest.dir; turnMillis = 1500 })

    private fun start(): MainActivity {
        AndroidKeyStoreStandIn.install()
        VideoDecoderStandIn.install()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun app() = (RuntimeEnvironment.getApplication() as MobApplication).appState

    @After fun stop() {
        server.stop()
        dir.toFile().deleteRecursively()
    }

    @Test @Config(qualifiers = "w400dp-h800dp")
    fun opensOnChatWithTheBottomBarAndTheWaitingBadge() {
        start()
        for (tab in listOf("Chat", "Tasks", "Files", "Settings")) node(tab)
        pairWith(app(), server)
        // A question waiting on the server shows on the Chat tab's badge.
        val client = app().apiClient
        runBlocking { client.api.createTask(com.renralio.mob.data.CreateTaskRequest("ask: ready?")) }
        waitFor("the badge") { showing("1") }
        click("Tasks")
        // This host draws no frames: laid out as a frame would, the Tasks screen shows the waiting task.
        waitFor("the Tasks screen") { roots().forEach { it.measureAndLayoutForTest() }; showing("Needs you") }
        click("Chat")
        node("Message")
    }

    @Test @Config(qualifiers = "w900dp-h600dp")
    fun wideWindowsGetTheRailAndTheSessionPane() {
        start()
        node("Settings")
        // The session pane's search is on screen beside the chat without opening a drawer.
        assertFalse(node("Search").boundsInWindow.isEmpty)
    }

    @Test fun anUnpairedWarningShowsUntilDismissed() {
        start()
        pairWith(app(), server)
        val machine = app().activeMachine!!
        server.stop()
        app().deleteMachine(machine.id)
        waitFor("the warning") { showing("Unpaired") }
        assertTrue(showing("still lists it", substring = true))
        click("OK")
        assertFalse(showing("Unpaired"))
    }
}
