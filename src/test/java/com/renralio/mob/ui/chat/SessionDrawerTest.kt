/*
 * Drives SessionDrawer on the application's AppState against a mobd server with 40 ms turns.
 * Conversations are created on the server through the api client and pulled in with
 * refreshSessions. Each action taken in the drawer is then checked both on screen and on the
 * server through session(), which looks up the id among all sessions. The closed counter records
 * every time the drawer asks to be closed.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.data.CreateTaskRequest
import com.renralio.mob.data.PatchSessionRequest
import com.renralio.mob.ui.click
import com.renralio.mob.ui.node
import com.renralio.mob.ui.pairWith
import com.renralio.mob.ui.showing
import com.renralio.mob.ui.shown
import com.renralio.mob.ui.waitFor
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The session list through SessionDrawer on a real AppState against stubs/mobd. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SessionDrawerTest : StubbedChat(turnMillis = 40) {
    /**
     * Opening a conversation and starting a new chat each add one to this count.
     */
    private var closed = 0

    private fun drawer() = show { SessionDrawer(state, onClose = { closed++ }, onOpenSettings = {}) }

    /** Starts conversations with [prompts] on the server, and waits for the drawer to list them. */
    private fun conversations(vararg prompts: String): List<String> {
        // Each prompt starts its own conversation, and the ids come back in prompt order, which is
        // why callers can destructure them.
        val ids = prompts.map { runBlocking { api.createTask(CreateTaskRequest(it)) }.sessionId }
        // The conversations were made through another client, so the drawer needs refreshSessions
        // before it can list them.
        state.chat.refreshSessions()
        prompts.forEach { node(it) }
        return ids
    }

    /** Clicks [text] in the dialog that the menu item of that name opened, once the menu has gone. */
    private fun confirm(text: String) {
        // The menu item and the dialog's button share the same text. The wait passes once exactly
        // one control says it and a dialog line begins with it followed by a quote, so the click
        // cannot land on the menu as it closes.
        waitFor("the dialog alone saying “$text”") { shown().count { it == text } == 1 && shown().any { it.startsWith("$text “") } }
        click(text)
    }

    /**
     * Looks through all sessions, archived ones included, so a null result means the conversation
     * is gone.
     */
    private fun session(id: String) = runBlocking { api.listSessions("all") }.sessions.orEmpty().firstOrNull { it.id == id }

    @Test fun listsSearchesAndOpensConversations() {
        drawer()
        val (_, beta) = conversations("alpha plan", "beta notes")
        // The upper-case BETA still finds beta notes, so matching ignores case.
        enter("Search", "BETA")
        waitFor("the search") { !showing("alpha plan") }
        click("beta notes")
        waitFor("the conversation open") { state.chat.currentId.value == beta }
        assertEquals(1, closed)
        // Opening a search result starts the next search afresh.
        node("alpha plan")
        assertFalse(showing("BETA"))

        click("New chat")
        waitFor("a new chat") { state.chat.currentId.value == null }
        assertEquals(2, closed)
    }

    @Test fun searchFindsArchivedConversations() {
        drawer()
        val (id) = conversations("delta old")
        // Once archived on the server and refreshed, the conversation leaves the default list but
        // remains reachable through search.
        runBlocking { api.patchSession(id, PatchSessionRequest(archived = true)) }
        state.chat.refreshSessions()
        waitFor("the archive") { !showing("delta old") }
        enter("Search", "delta")
        node("delta old")
    }

    @Test fun renamesPinsArchivesRestoresAndDeletes() {
        drawer()
        val (id) = conversations("gamma draft")
        click("Options for gamma draft")
        click("Rename")
        enter("Title", "gamma final")
        click("Save")
        node("gamma final")
        waitFor("the title on the server") { session(id)?.title == "gamma final" }

        click("Options for gamma final")
        click("Pin")
        waitFor("the pin") { session(id)?.pinned == true && showing("Pinned") }

        click("Options for gamma final")
        click("Archive")
        confirm("Archive")
        waitFor("the archive") { session(id)?.archived == true && !showing("gamma final") }
        click("Archived")
        click("Options for gamma final")
        click("Restore")
        confirm("Restore")
        // After the restore, the Archived list shows its empty message, since it held only this
        // conversation.
        waitFor("the restore") { session(id)?.archived == false && showing("No archived conversations") }

        click("Options for gamma final")
        click("Delete")
        confirm("Delete")
        waitFor("the delete") { session(id) == null && !showing("gamma final") }
    }

    @Test fun switchesTheMachine() {
        val dir2 = Files.createTempDirectory("mobd2")
        // A second server on its own free port and temporary folder serves as the other machine.
        val other = mobd.Mobd.start(mobd.Mobd.Options().apply { port = 0; dir = dir2 })
        try {
            val office = state.activeMachineId.value!!
            drawer()
            conversations("office work")
            // Pairing makes the new machine the active one; the office is chosen again here.
            pairWith(state, other)
            // The newly paired machine is the one whose id differs from the office's.
            val lab = state.machines.value.first { it.id != office }
            // It is named Lab, the label the switch menu then offers.
            state.saveEdits(lab.id, "Lab", emptyMap())
            state.selectMachine(office)
            node("office work")
            click("Switch machine")
            click("Lab")
            waitFor("the switch") { state.activeMachineId.value == lab.id }
            // The other server has no conversations, so the list is empty after the switch.
            node("No conversations yet")
            assertFalse(showing("office work"))
        } finally {
            other.stop()
            dir2.toFile().deleteRecursively()
        }
    }
}
