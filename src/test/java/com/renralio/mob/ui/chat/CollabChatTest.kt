/*
 * Checks agent-to-agent collaboration through ChatScreen and ChatState against a mobd server
 * started with collaboration on. A helper conversation is created first and given the handle
 * helper through the api client. That way, a prompt addressing @helper finds a peer, and a later
 * request for the same handle finds it taken. The first test follows a request from the strip to
 * its details and stops it. The second calls setHandle directly and reads its callback, which
 * receives a message on refusal and null on success.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.data.CreateTaskRequest
import com.renralio.mob.data.PatchSessionRequest
import com.renralio.mob.ui.click
import com.renralio.mob.ui.node
import com.renralio.mob.ui.shown
import com.renralio.mob.ui.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Collaboration through ChatScreen, with agentCollaboration on at stubs/mobd. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CollabChatTest : StubbedChat(turnMillis = 4000, collaboration = true) {
    @Test fun showsARequestToAnotherAgentAndStopsIt() {
        // Creating a task starts a new conversation, and its sessionId identifies the helper.
        val helper = runBlocking { api.createTask(CreateTaskRequest("help with logs")) }.sessionId
        runBlocking { api.patchSession(helper, PatchSessionRequest(handle = "helper")) }
        show { ChatScreen(state, onOpenSessions = {}, onOpenSettings = {}) }
        enter("Message", "ask @helper: check the logs")
        click("Send")
        waitFor("the request") { state.chat.collab.value.isNotEmpty() }
        val request = state.chat.collab.value.first()
        // The strip names the peer and the request's status.
        waitFor("the strip's row") { shown().any { it == "To @helper · Waiting" || it == "To @helper · Being handled" } }
        click("To @helper · ", substring = true)
        node("Status:", substring = true)
        click("Stop")
        // The stop is confirmed on the server, by the request's id, before the chat's closing note
        // is checked.
        waitFor("the request stopped") {
            runBlocking { api.getCollab(state.chat.currentId.value!!) }.requests.orEmpty().first { it.id == request.id }.status == "cancelled"
        }
        node("The request to @helper ended as cancelled.", substring = true)
    }

    @Test fun aTakenHandleIsRefusedUntilMovedHere() {
        val helper = runBlocking { api.createTask(CreateTaskRequest("help with logs")) }.sessionId
        runBlocking { api.patchSession(helper, PatchSessionRequest(handle = "helper")) }
        val mine = runBlocking { api.createTask(CreateTaskRequest("write the notes")) }.sessionId
        val session = runBlocking { api.getSession(mine) }.session
        // The starting value differs from null because null is the callback's answer on success.
        var answer: String? = "none yet"
        state.chat.setHandle(session, "helper") { answer = it }
        waitFor("the refusal") { answer != "none yet" }
        assertTrue(answer!!, "another conversation" in answer!!)
        answer = "none yet"
        // With take = true, the handle moves: this conversation gains it and the helper loses it,
        // as the three checks below confirm.
        state.chat.setHandle(session, "helper", take = true) { answer = it }
        waitFor("the move") { answer != "none yet" }
        assertEquals(null, answer)
        assertEquals("helper", runBlocking { api.getSession(mine) }.session.handle)
        assertEquals(null, runBlocking { api.getSession(helper) }.session.handle)
    }
}
