/*
 * Exercises ChatScreen end to end on the application's AppState, paired with a mobd server whose
 * turns take 4000 ms. That is long enough for a running turn to be steered, answered or stopped
 * while it runs. Each test composes the screen with chat(), drives it by labels through click,
 * enter and send, and reads results from the shown text or from the server through api. The image
 * tests register the PickedImages provider and byte streams on the activity's content resolver
 * before answering the picker's request, so the screen reads names, types and bytes from those
 * URIs.
 */
package com.renralio.mob.ui.chat

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsProperties
import com.renralio.mob.data.PatchSessionRequest
import com.renralio.mob.ui.click
import com.renralio.mob.ui.node
import com.renralio.mob.ui.showing
import com.renralio.mob.ui.shown
import com.renralio.mob.ui.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Chat tab through ChatScreen on a real AppState against stubs/mobd. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenTest : StubbedChat(turnMillis = 4000) {
    private fun chat() = show { ChatScreen(state, onOpenSessions = {}, onOpenSettings = {}) }

    /**
     * enter waits for the prompt to show before Send is clicked, so the click never meets an empty
     * draft.
     */
    private fun send(prompt: String) {
        enter("Message", prompt)
        click("Send")
    }

    @Test fun sendsAPromptWithTheModelAndEffortPickedAndShowsTheReply() {
        chat()
        click("Model")
        click("stand-in-thorough")
        click("Effort")
        click("high")
        send("write a haiku")
        // The reply echoes the prompt with the model and effort the server received, which proves
        // both picks went along with the turn.
        node("You asked: write a haiku. (stand-in codex, stand-in-thorough, high)")
        node("3 steps")
        node("Done", substring = true)
        // After a send, the draft field must be empty.
        assertEquals("", node("Message").config[SemanticsProperties.EditableText].text)
    }

    @Test fun steersTheRunningTurn() {
        chat()
        send("write a poem")
        // Waiting for the stop control makes sure the turn is still running when it is steered.
        node("Stop the turn")
        enter("Steer the running turn", "about the sea")
        click("Steer")
        node("Notes: about the sea.", substring = true)
    }

    @Test fun answersAQuestionInWordsAndApprovesAnAction() {
        chat()
        // The server pauses a turn on a question for an ask: prompt, and on an approval for the
        // approve: prompt below.
        send("ask: which colour?")
        node("Waiting for your answer")
        enter("Your answer", "blue")
        click("Answer")
        node("You answered \"blue\" (which colour?).", substring = true)

        send("approve: delete the logs")
        node("May I delete the logs?")
        click("Approve")
        node("You approved (May I delete the logs?).", substring = true)
        // Once the action is approved, its Approve button must be gone.
        assertFalse(showing("Approve"))
    }

    @Test fun stopsTheRunningTurn() {
        chat()
        send("a long one")
        click("Stop the turn")
        node("Stopped", substring = true)
        assertFalse(showing("Stop the turn"))
    }

    @Test fun aFailedTurnSaysWhy() {
        chat()
        send("fail: the disk is full")
        // The text after fail: comes back as the reason shown for the failure.
        node("Failed: the disk is full", substring = true)
    }

    @Test fun sendsThePickedImagesLeavingOutTheOneRemoved() {
        // A Base64 flag of 0 is Base64.DEFAULT, and the decoded bytes serve as the content of
        // every picked image.
        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0)
        // Registers PickedImages under its authority, so queries and getType on the picked URIs
        // reach it.
        Robolectric.buildContentProvider(PickedImages::class.java).create(PickedImages.AUTHORITY)
        val picked = listOf("sea.png", "hill.png").map { Uri.parse("content://${PickedImages.AUTHORITY}/$it") }
        chat()
        // The streams are registered after chat() because activity is set only once show has run.
        picked.forEach { uri -> shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() } }
        click("Attach image")
        // The system picker hands back what was picked, as it would.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Attach image must launch a GET_CONTENT request for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val result = Intent().apply {
            // Two picks arrive as ClipData items, the way a multi-select picker returns them; the
            // empty string is only the clip's label.
            clipData = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        waitFor("two images") { shown().count { it == "Remove image" } == 2 }
        // The reply naming only hill.png shows that the first attachment, sea.png, was the one
        // removed.
        click("Remove image")
        waitFor("one image") { shown().count { it == "Remove image" } == 1 }
        enter("Message", "look at this")
        // Send stays disabled until the upload of the remaining image has finished.
        waitFor("the upload") { enabled("Send") }
        click("Send")
        node("You asked: look at this. Attachments: hill.png.", substring = true)
        node("1 image")
        assertFalse(showing("Remove image"))
    }

    @Test fun anImageThatFailsToUploadHoldsTheSendUntilRemoved() {
        Robolectric.buildContentProvider(PickedImages::class.java).create(PickedImages.AUTHORITY)
        val notes = Uri.parse("content://${PickedImages.AUTHORITY}/notes.txt")
        chat()
        // The stream holds text, and PickedImages reports text/plain for the .txt path, so the
        // attachment is refused as not an image.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(notes) { "not an image".byteInputStream() }
        click("Attach image")
        val request = shadowOf(activity).nextStartedActivityForResult
        // A single pick arrives as the result Intent's data rather than as ClipData.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(notes))
        node("only images can be attached")
        enter("Message", "and this")
        // A failed attachment holds back sending even with text entered.
        assertFalse(enabled("Send"))
        click("Remove image")
        waitFor("the send free") { enabled("Send") }
        click("Send")
        node("You asked: and this.", substring = true)
    }

    @Test fun opensTheLiveViewAndTheDesktopsKeepingTheDraft() {
        chat()
        enter("Message", "half a thought")
        click("Live view")
        // While the Live view is open, the chat's Message field is not shown.
        waitFor("the Live view") { state.showLiveView.value && !showing("Message") }
        // Closing the view through state rather than a button keeps the check on the draft itself,
        // which must still be there.
        state.closeLiveView()
        node("half a thought")
        click("Desktops")
        waitFor("the desktop drawer") { state.showDesktopDrawer.value }
    }

    @Test fun withoutAMachineLeadsToSettings() {
        var settings = 0
        // Deleting the active machine puts the screen into its state for having no machine.
        state.deleteMachine(state.activeMachineId.value!!)
        // onOpenSessions is null here, and the counter records each request to open Settings.
        show { ChatScreen(state, onOpenSessions = null, onOpenSettings = { settings++ }) }
        node("No office computer yet")
        assertFalse(showing("Message"))
        click("Open Settings")
        assertEquals(1, settings)
    }

    /** The picker's side of what it hands over: each picked image's name and type. */
    class PickedImages : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each URI gets one row whose display name is its last path segment, for example sea.png.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * The type comes from the extension alone: .png gives image/png, and anything else gives
         * text/plain.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".png")) "image/png" else "text/plain"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            const val AUTHORITY = "com.renralio.mob.test.picked"
        }
    }

    @Test fun showsAndClearsTheHandleAndKeepsItsRules() {
        chat()
        send("build the app")
        node("Done", substring = true)
        val id = state.chat.currentId.value!!
        // The handle is set through the other client, so refreshAll is needed before the screen
        // can show it.
        runBlocking { api.patchSession(id, PatchSessionRequest(handle = "builder")) }
        state.chat.refreshAll()
        node("@builder")
        click("More")
        click("Change handle…")
        click("Clear handle")
        // Clearing must reach the server as a null handle and must also remove the @builder tag
        // from the screen.
        waitFor("the handle cleared") { runBlocking { api.getSession(id) }.session.handle == null && !showing("@builder") }

        click("More")
        click("Set handle…")
        enter("handle", "x")
        // A one-character handle is rejected in the dialog with Save disabled, and Cancel must
        // leave the server's handle null.
        node("At least 2 characters.")
        assertFalse(enabled("Save"))
        click("Cancel")
        assertTrue(runBlocking { api.getSession(id) }.session.handle == null)
    }
}
