/*
 * Drives ChatScreen against a running mobd server whose turns take 40 ms. The tests check that a
 * long conversation brings in older turns, either by its button or by scrolling up by hand. They
 * also check that a conversation opened while the server is stopped shows the copy kept on the
 * phone until Retry resyncs it. Each conversation is built through the api client and opened in
 * state.chat before the screen is composed, so the first load already sees finished turns.
 */
package com.renralio.mob.ui.chat

import androidx.compose.ui.semantics.SemanticsActions
import com.renralio.mob.data.CreateTaskRequest
import com.renralio.mob.ui.click
import com.renralio.mob.ui.node
import com.renralio.mob.ui.nodes
import com.renralio.mob.ui.showing
import com.renralio.mob.ui.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Paging, the local copy and resync through ChatScreen against stubs/mobd. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatHistoryTest : StubbedChat(turnMillis = 40) {
    private fun chat() = show { ChatScreen(state, onOpenSessions = {}, onOpenSettings = {}) }

    /** Opens a chat of 21 finished turns, more than its first page holds. */
    private fun longChat() {
        // The first task creates the session, and the other twenty reuse its sessionId, making 21
        // turns in one conversation.
        val first = runBlocking { api.createTask(CreateTaskRequest("turn 1")) }
        (2..21).forEach { runBlocking { api.createTask(CreateTaskRequest("turn $it", sessionId = first.sessionId)) } }
        // Waits until every task in the session is terminal, so the screen opens on finished turns
        // only.
        waitFor("the turns") { runBlocking { api.getSession(first.sessionId) }.tasks.orEmpty().all { it.isTerminal } }
        state.chat.open(first.sessionId)
        chat()
        // Seeing the newest turn confirms that the first page has loaded, before the tests go
        // looking for turn 1.
        node("You asked: turn 21.", substring = true)
    }

    @Test fun loadsOlderTurnsFromTheTop() {
        longChat()
        // Row 0 is the top of the list, where the Load older messages control is reached.
        scrollTo(0)
        click("Load older messages")
        node("You asked: turn 1.", substring = true)
        waitFor("the last page") { !showing("Load older messages") }
    }

    @Test fun scrollingUpByHandStaysUpAndBringsOlderTurns() {
        longChat()
        val list = nodes().first { it.config.contains(SemanticsActions.ScrollToIndex) }
        // A large negative scroll drags the list to its top by hand, with no button click, and
        // that alone must still bring turn 1 in.
        list.config[SemanticsActions.ScrollBy].action!!(0f, -100_000f)
        node("You asked: turn 1.", substring = true)
    }

    @Test fun showsTheSavedCopyOfflineAndResyncsWhenMobdIsBack() {
        chat()
        enter("Message", "remember this")
        click("Send")
        node("You asked: remember this.", substring = true)
        val id = state.chat.currentId.value
        // With the server stopped, closing and reopening the conversation forces a fresh load,
        // which can then only come from the copy saved on the phone.
        server.stop()
        state.chat.open(null)
        state.chat.open(id)
        node("Offline: showing the copy saved on this phone")
        node("You asked: remember this.", substring = true)

        // restart reuses the same port and folder, so the client's saved address reaches the same
        // data again.
        restart()
        click("Retry")
        waitFor("the resync") { !showing("Offline: showing the copy saved on this phone") }
        node("You asked: remember this.", substring = true)
    }
}
