/*
 * Drives the Files tab of the app's own AppState against a stub mobd server that each test starts
 * on its own temp folder, then checks both the screen and the real files in the stub's shared
 * folder. Each test writes files straight into that folder and pairs the state with the server,
 * then builds a bare activity that hosts FilesScreen. It then clicks or types through the Compose
 * semantics tree and asserts on the visible text, on `state.files` and on the disk. Uploads go
 * through a faked document-picker result. Downloads are held back by turning
 * `state.files.foreground` off, and a later Continue lets them run. tearDown ends the screen,
 * stops the server and deletes the folder, in that order.
 */
package com.renralio.mob.ui.files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import com.renralio.mob.MobApplication
import com.renralio.mob.ui.click
import com.renralio.mob.ui.endInfiniteAnimations
import com.renralio.mob.ui.endScreen
import com.renralio.mob.ui.idle
import com.renralio.mob.ui.node
import com.renralio.mob.ui.pairWith
import com.renralio.mob.ui.showing
import com.renralio.mob.ui.theme.MobTheme
import com.renralio.mob.ui.type
import com.renralio.mob.ui.waitFor
import com.renralio.mob.viewmodel.AppState
import java.io.File
import java.nio.file.Files
import keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The Files tab on a real AppState paired with stubs/mobd. */
@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    private val dir = Files.createTempDirectory("mobd")
    /**
     * Started in a property initializer: JUnit 4 builds a new instance of the class for each test,
     * so each test gets its own server and folder.
     */
    private val server = mobd.Mobd.start(mobd.Mobd.Options().apply { port = 0; this.dir = this@FilesScreenTest.dir; turnMillis = 1500 })
    /** The stub's shared folder. */
    private val shared: File = server.filesDir().toFile()
    private lateinit var app: MobApplication
    private lateinit var state: AppState
    private lateinit var activity: ComponentActivity
    /**
     * Stays null until show() runs, so tearDown still copes with a test that fails before any
     * screen is built.
     */
    private var screen: ActivityController<ComponentActivity>? = null

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        endInfiniteAnimations()
        app = RuntimeEnvironment.getApplication() as MobApplication
        state = app.appState
        // Transfers begin at once only while this is true; the download tests turn it off so that
        // a new transfer waits paused.
        state.files.foreground = true
    }

    @After fun tearDown() {
        endScreen(screen)
        server.stop()
        dir.toFile().deleteRecursively()
    }

    private fun pairAndShow() {
        pairWith(state, server)
        // Pairing comes first, so the screen opens on a machine that is already connected and not
        // on the Settings hint.
        show()
    }

    private fun show() {
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = screen!!.get()
        activity.setContent { MobTheme { FilesScreen(state) } }
        idle()
    }

    /**
     * Creates any parent folders first, so nested paths such as "docs/inner.txt" work; it returns
     * the written File.
     */
    private fun write(path: String, text: String) = File(shared, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Compose puts Disabled in a node's semantics config only while the control is disabled, so
     * its absence means the button can be pressed.
     */
    private fun enabled(text: String) = SemanticsProperties.Disabled !in node(text).config

    @Test fun browsesIntoAFolderAndBackByTheBreadcrumb() {
        write("notes.txt", "hello")
        write("docs/inner.txt", "inside")
        pairAndShow()
        node("notes.txt")
        click("docs")
        node("inner.txt")
        assertFalse(showing("notes.txt"))
        // The browsed path is relative to the shared folder: "docs" here, and "" back at the root.
        assertEquals("docs", state.files.path.value)
        // The root crumb is named after the shared folder.
        click(shared.name)
        node("notes.txt")
        assertEquals("", state.files.path.value)
    }

    @Test fun uploadsWhatThePickerHandsIn() {
        pairAndShow()
        node("No files yet. Tap + to upload, or ask your agent to copy files here.")
        click("Upload files")
        // Takes the intent that Upload launched, so the test can answer it as if it were the
        // system picker.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // 70,000 bytes where byte i is i mod 256 (wrapped to a signed byte), so any lost, repeated
        // or reordered chunk breaks the later contentEquals check.
        val local = File(app.cacheDir, "photo.jpg").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
        // Hands the picker's result back to the activity with a file URI, which starts the upload.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(local)))
        node("Uploaded photo.jpg")
        waitFor("the listing") { showing("photo.jpg") }
        // Compares the uploaded file with the local one byte for byte, not only by name.
        assertTrue(File(shared, "photo.jpg").readBytes().contentEquals(local.readBytes()))
        // An upload's receipt goes by itself after a few seconds.
        waitFor("the receipt to go", 10) { !showing("Uploaded photo.jpg") }
    }

    @Test fun renamesAndDeletesThroughTheDialogs() {
        write("old.txt", "x")
        pairAndShow()
        click("Actions for old.txt")
        click("Rename")
        node("Rename file")
        // Rename waits for a new, non-blank name.
        assertFalse(enabled("Rename"))
        type("Name", "  ")
        assertFalse(enabled("Rename"))
        type("Name", "new.txt")
        assertTrue(enabled("Rename"))
        click("Rename")
        node("new.txt")
        assertTrue(File(shared, "new.txt").exists())
        assertFalse(File(shared, "old.txt").exists())

        click("Actions for new.txt")
        click("Delete")
        node("Delete new.txt?")
        click("Delete")
        waitFor("the file to go") { !showing("new.txt") && !File(shared, "new.txt").exists() }
        node("No files yet. Tap + to upload, or ask your agent to copy files here.")
    }

    @Test fun aPausedDownloadContinuesToAReceiptWithOpen() {
        write("report.pdf", "pdf")
        pairAndShow()
        // In the background a new transfer waits paused.
        state.files.foreground = false
        click("Actions for report.pdf")
        click("Download")
        // 3 B is the length of "pdf"; nothing has moved while the app is in the background.
        node("Paused · 0 B of 3 B")
        node("Cancel")
        // Back in the foreground, the paused row only goes on once Continue is pressed.
        state.files.foreground = true
        click("Continue")
        node("Downloaded report.pdf")
        node("Open")
        assertFalse(showing("Continue"))
        // A download's receipt stays until dismissed.
        Thread.sleep(4_500)
        idle()
        assertTrue(showing("Downloaded report.pdf"))
        click("Dismiss")
        waitFor("the receipt to go") { !showing("Downloaded report.pdf") }
    }

    @Test fun aFailedDownloadOffersRetryAndCancelRemovesIt() {
        write("gone.txt", "soon gone")
        pairAndShow()
        state.files.foreground = false
        click("Actions for gone.txt")
        click("Download")
        node("Continue")
        // The file goes after the paused download was queued, so Continue reaches the server for a
        // file that no longer exists.
        File(shared, "gone.txt").delete()
        state.files.foreground = true
        click("Continue")
        node("Retry")
        // single() also fails the test unless exactly one task is listed.
        assertTrue(state.files.tasks.value.single().state == "failed")
        // The row shows the failed task's own message, read from the state and not hard-coded.
        assertTrue(showing(state.files.tasks.value.single().message!!))
        click("Cancel")
        // Cancel on a failed row removes the task from the state as well as from the screen.
        waitFor("the row to go") { !showing("Retry") && state.files.tasks.value.isEmpty() }
    }

    @Test fun withoutAMachineItPointsToSettings() {
        show()
        node("Add your office computer in Settings")
    }

    @Test fun aFailedRefreshShowsItsError() {
        write("a.txt", "a")
        pairAndShow()
        node("a.txt")
        // With the server stopped, the next refresh has to fail.
        server.stop()
        click("Refresh files")
        waitFor("the error") { state.files.error.value != null }
        // The error text comes from the state, so the test does not depend on its exact wording.
        node(state.files.error.value!!)
    }
}
