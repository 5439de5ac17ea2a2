/*
 * Drives the app's own AppState against a mobd stub server run in the same process under
 * Robolectric. It checks pairing and the stored token, steered turns, turns that ask a question or
 * are cancelled, a notice posted for a question asked while the app is in the background, and an
 * error after a failed call. JUnit makes a new instance for each test, so each test gets its own
 * server on a free port, its own temporary folder and 1.5 s turns. setUp then pairs the app's
 * state with that server while the app is marked as in the foreground. Work the app posts to the
 * main looper runs only when that looper is idled, so every wait on a result goes through await.
 */
package com.renralio.mob.viewmodel

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import com.renralio.mob.MobApplication
import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.SecretStore
import com.renralio.mob.data.Status
import com.renralio.mob.data.CreateTaskRequest
import com.renralio.mob.ui.pairWith
import keystore.AndroidKeyStoreStandIn
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pairing, chat and notices through the app's own AppState against stubs/mobd. */
@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val dir = Files.createTempDirectory("mobd")
    /**
     * Port 0 lets the server pick a free port. The stub's agent spreads turnMillis over four
     * pauses, so 1500 ms leaves time to steer or cancel a running turn while keeping the tests
     * short.
     */
    private val server = mobd.Mobd.start(mobd.Mobd.Options().apply { port = 0; this.dir = this@AppStateTest.dir; turnMillis = 1500 })
    private lateinit var app: MobApplication
    private lateinit var state: AppState

    @Before fun setUp() {
        // Removes any earlier AndroidKeyStore provider and clears its keys, so each test starts
        // with an empty key store.
        AndroidKeyStoreStandIn.install()
        app = RuntimeEnvironment.getApplication() as MobApplication
        state = app.appState
        state.foreground = true
        pairWith(state, server)
    }

    @After fun tearDown() {
        state.chat.attach(state.apiClient, "", false)
        server.stop()
        dir.toFile().deleteRecursively()
    }

    /** Runs the main looper until [done], for at most 30 s. */
    private fun await(what: String, done: () -> Boolean) {
        // 30_000_000_000 ns is 30 s. It is measured on nanoTime, so changes to the wall clock
        // can't shorten or stretch it.
        val end = System.nanoTime() + 30_000_000_000L
        while (!done()) {
            // Robolectric's main looper runs posted work only when it is idled here. Without this,
            // what AppState posts never runs and done() never turns true.
            shadowOf(Looper.getMainLooper()).idle()
            if (System.nanoTime() > end) fail("timed out on $what; error ${state.chat.error.value}, detail ${state.chat.detail.value}")
            Thread.sleep(5)
        }
    }

    /**
     * The newest assistant message of the loaded detail. It is null while there is none yet or no
     * detail is loaded.
     */
    private fun reply(): String? = state.chat.detail.value?.session?.messages?.lastOrNull { it.role == "assistant" }?.content

    private fun current() = state.chat.detail.value?.current

    private fun sendAndWaitRunning(prompt: String) {
        state.chat.send(prompt)
        // Waits for both the prompt and RUNNING, so a steer or cancel that follows acts on this
        // turn and not on an earlier or queued one.
        await("the turn to run") { current()?.prompt == prompt && current()?.status == Status.RUNNING }
    }

    @Test fun pairsAndKeepsTheTokenEncrypted() {
        val m = state.activeMachine!!
        assertEquals(server.serverId(), m.serverId)
        val token = SecretStore(app).get(SecretStore.token(m.address!!.id))
        assertNotNull(token)
        await("health") { state.isConnected.value }
    }

    @Test fun sendsASteeredTurnAndFollowsItToTheReply() {
        sendAndWaitRunning("write a haiku")
        var steered: Boolean? = null
        // The callback gets whether the steer was accepted. The stub refuses a steer unless the
        // turn is queued or running, which sendAndWaitRunning made sure of.
        state.chat.steer("about the sea") { steered = it }
        await("the reply") { reply() != null && current()?.status == Status.SUCCEEDED }
        assertEquals(true, steered)
        // The stub's reply quotes the prompt and lists the steered notes, so finding both texts
        // shows the note reached the running turn.
        assertTrue(reply()!!, "write a haiku" in reply()!! && "about the sea" in reply()!!)
        assertEquals(false, state.chat.sending.value)
    }

    @Test fun answersAQuestionAndCancelsATurn() {
        // A prompt with "ask:" makes the stub's agent post a pending question and wait for its
        // answer.
        sendAndWaitRunning("ask: which colour?")
        await("the question") { state.chat.detail.value?.questions?.any { it.isPending } == true }
        // The approval is null because a plain question needs only text. The stub rejects an
        // answer that has neither text nor approval.
        state.chat.answer(state.chat.detail.value!!.questions.first { it.isPending }, "blue", null)
        await("the answered reply") { current()?.status == Status.SUCCEEDED }
        assertTrue(reply()!!, "blue" in reply()!!)

        sendAndWaitRunning("a long one")
        state.chat.cancel()
        // Also waits for cancelling to clear, so the test ends only after the app has seen the
        // cancel through.
        await("the cancel") { current()?.status == Status.CANCELLED && !state.chat.cancelling.value }
    }

    @Test fun aQuestionInTheBackgroundPostsANoticeWhoseReplyAnswersIt() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        state.foreground = false
        // A separate client on the app's token creates the task outside the chat. The app then
        // learns of the question only from what the server sends it.
        val client = ApiClient(server.baseUrl(), state.apiClient.token)
        val task = runBlocking { client.api.createTask(CreateTaskRequest("ask: go ahead?")) }
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        var notice: Notification? = null
        await("the notice") {
            // The notice with actions is the one that carries the reply; notices without actions
            // are skipped.
            notice = notices.allNotifications.firstOrNull { it.actions?.isNotEmpty() == true }
            notice != null
        }
        // Tapping the notice must open the active machine: its content intent carries that
        // machine's id under "machine".
        assertEquals("machine" to state.activeMachine!!.id, shadowOf(notice!!.contentIntent).savedIntent.let { "machine" to it.getStringExtra("machine") })
        val reply = notice!!.actions.first { it.remoteInputs?.isNotEmpty() == true }
        val filled = Intent()
        // Fills an intent the way the system does for an inline reply. Each remote input takes the
        // value stored under its own result key, so the input only gets "yes, go" if its result
        // key is "answer".
        RemoteInput.addResultsToIntent(reply.remoteInputs.map { RemoteInput.Builder(it.resultKey).build() }.toTypedArray(), filled, Bundle().apply { putCharSequence("answer", "yes, go") })
        reply.actionIntent.send(app, 0, filled)
        // The task reaches SUCCEEDED only after the stub has received the answer, so this proves
        // the notice's reply reached the server.
        await("the answer on the server") { runBlocking { client.api.getTask(task.id) }.status == Status.SUCCEEDED }
        val detail = runBlocking { client.api.getSession(task.sessionId) }
        assertTrue("yes, go" in detail.session.messages!!.last { it.role == "assistant" }.content)
    }

    @Test fun aFailedCallShowsItsErrorAndTheAppGoesOn() {
        sendAndWaitRunning("first")
        val session = state.chat.detail.value!!.session
        // Deleting the session behind the app's back makes the rename that follows fail on the
        // server with not found.
        runBlocking { ApiClient(server.baseUrl(), state.apiClient.token).api.deleteSession(session.id) }
        state.chat.rename(session, "renamed")
        await("the error") { state.chat.error.value != null }
        state.chat.send("still here")
        // A new turn starting after the error shows the chat still works.
        await("the next turn") { state.chat.sessions.value.isNotEmpty() && current()?.prompt == "still here" }
    }
}
