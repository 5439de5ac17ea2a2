/*
 * Drives the Tasks tab of the app's own AppState against a stub mobd server that each test starts
 * on a fresh temp folder. Tests create tasks directly through the paired API client rather than
 * through the screen. They then build a bare activity hosting TasksScreen and watch the rows
 * change as the stub runs the tasks. The screen's open callback records each session id it is
 * given in `opened`, so a test can check which chat a tap would open.
 */
package com.renralio.mob.ui.tasks

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.renralio.mob.MobApplication
import com.renralio.mob.data.CreateTaskRequest
import com.renralio.mob.data.Task
import com.renralio.mob.ui.click
import com.renralio.mob.ui.endInfiniteAnimations
import com.renralio.mob.ui.endScreen
import com.renralio.mob.ui.idle
import com.renralio.mob.ui.node
import com.renralio.mob.ui.pairWith
import com.renralio.mob.ui.showing
import com.renralio.mob.ui.theme.MobTheme
import com.renralio.mob.ui.waitFor
import com.renralio.mob.viewmodel.AppState
import java.nio.file.Files
import keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The Tasks tab on a real AppState paired with stubs/mobd. */
@RunWith(RobolectricTestRunner::class)
class TasksScreenTest {
    private val dir = Files.createTempDirectory("mobd")
    /**
     * Started per test instance, so each test gets its own server and folder.
     */
    private val server = mobd.Mobd.start(mobd.Mobd.Options().apply { port = 0; this.dir = this@TasksScreenTest.dir; turnMillis = 1500 })
    private lateinit var state: AppState
    private val opened = mutableListOf<String>()
    private var screen: ActivityController<ComponentActivity>? = null

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        endInfiniteAnimations()
        state = (RuntimeEnvironment.getApplication() as MobApplication).appState
    }

    @After fun tearDown() {
        endScreen(screen)
        server.stop()
        dir.toFile().deleteRecursively()
    }

    private fun pair() {
        pairWith(state, server)
    }

    private fun show() {
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = screen!!.get()
        // Records every session id the screen asks to open, in order.
        activity.setContent { MobTheme { TasksScreen(state) { opened += it } } }
        idle()
    }

    /**
     * Creates the task through the API and blocks until the server returns it, before any screen
     * exists.
     */
    private fun start(prompt: String): Task = runBlocking { state.apiClient.api.createTask(CreateTaskRequest(prompt)) }

    @Test fun showsATaskWhileItRunsAndOpensItsChat() {
        pair()
        val task = start("tidy the reports")
        show()
        node("tidy the reports")
        node("Running")
        node("now", substring = true)
        // Refreshed every few seconds while busy, well before the idle period of 15 s.
        waitFor("the task to finish", seconds = 10) { showing("Succeeded") }
        click("tidy the reports")
        // Exactly one open, for the tapped task's session.
        assertEquals(listOf(task.sessionId), opened)
    }

    @Test fun aTaskWaitingOnTheUserSaysSoAndAFailedOneShowsWhy() {
        pair()
        // The test expects the first prompt to end up waiting on the user and the second to fail
        // with the text after "fail:" shown as its reason.
        start("ask: which folder?")
        start("fail: the disk is full")
        show()
        node("Needs you")
        waitFor("the failure", seconds = 10) { showing("Failed") }
        node("the disk is full")
    }

    @Test fun withoutAMachineItPointsToSettings() {
        show()
        node("Add your office computer in Settings")
    }

    @Test fun aFirstLoadThatFailsShowsTheError() {
        pair()
        // Stopped before show(), so the screen's very first load fails.
        server.stop()
        show()
        node("Could not load tasks", substring = true)
    }
}
