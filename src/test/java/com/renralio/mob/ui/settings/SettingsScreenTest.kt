/*
 * Drives the Settings tab and its dialogs on the app's own AppState, against one or more stub mobd
 * servers, and checks both the screen and what each server stores. Every server and temp folder is
 * recorded in a list, so tearDown can stop and delete all of them, including the extra ones from
 * newServer(). setUp installs a window recomposer factory that holds infinite animations still,
 * and tearDown puts the default back. It does so only after the activity has been destroyed and
 * the looper idled. Tests act through the semantics tree with the shared helpers plus local
 * toggle() and clickLast(). They check the results against the server through a separate API
 * client, api(), and against system shadows for the clipboard, started intents and permissions.
 * Groups of tests follow the job comments: pairing, machine management, agent settings, mobd
 * maintenance, notifications, the log, licences and the app-update offer.
 */
package com.renralio.mob.ui.settings

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.zxing.client.android.Intents
import com.renralio.mob.MobApplication
import com.renralio.mob.data.AgentSettings
import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.AppUpdate
import com.renralio.mob.data.ConfigChange
import com.renralio.mob.ui.click
import com.renralio.mob.ui.idle
import com.renralio.mob.ui.node
import com.renralio.mob.ui.pairWith
import com.renralio.mob.ui.roots
import com.renralio.mob.ui.nodes
import com.renralio.mob.ui.showing
import com.renralio.mob.ui.theme.MobTheme
import com.renralio.mob.ui.type
import com.renralio.mob.ui.waitFor
import com.renralio.mob.ui.words
import com.renralio.mob.viewmodel.AppState
import com.renralio.mob.viewmodel.Log
import keystore.AndroidKeyStoreStandIn
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Holds infinite animations still, as Compose's own test rule stops them: the paused main looper
 *  would otherwise never go idle while a menu's popup or a spinner is on screen. */
private object NoInfiniteAnimations : InfiniteAnimationPolicy {
    /**
     * awaitCancellation never returns, so the animation block never runs and the frame loop it
     * would drive suspends until the composition is cancelled.
     */
    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
}

/** The Settings tab and its dialogs, on the app's own AppState against stubs/mobd. */
@OptIn(InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * These two lists must be declared above `server`, because initializers run in order and
     * newServer() adds to both; in any other order it would reach an uninitialized list.
     */
    private val dirs = mutableListOf<Path>()
    private val servers = mutableListOf<mobd.Mobd>()
    private val server = newServer()
    private lateinit var app: MobApplication
    private lateinit var state: AppState
    private lateinit var host: ActivityController<ComponentActivity>
    /**
     * A getter, not a stored value, because `host` is only assigned in setUp.
     */
    private val activity get() = host.get()

    private fun newServer(): mobd.Mobd {
        val dir = Files.createTempDirectory("mobd").also { dirs.add(it) }
        return mobd.Mobd.start(mobd.Mobd.Options().apply { port = 0; this.dir = dir; turnMillis = 1500; stepMillis = 50 })
            .also { servers.add(it) }
    }

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        WindowRecomposerPolicy.setFactory { view -> view.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }
        app = RuntimeEnvironment.getApplication() as MobApplication
        state = app.appState
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    }

    @After fun tearDown() {
        // The screen goes first, so no frame or dispatch of Compose's main-thread dispatcher is
        // left pending when Robolectric empties the looper for the next test.
        host.pause().stop().destroy()
        idle()
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
        state.chat.attach(state.apiClient, "", false)
        // runCatching ignores a failing stop, since some tests have already stopped the server,
        // and so the folders are still deleted.
        servers.forEach { runCatching { it.stop() } }
        dirs.forEach { it.toFile().deleteRecursively() }
    }

    private fun pair(s: mobd.Mobd = server) {
        pairWith(state, s)
    }

    private fun show() {
        activity.setContent { MobTheme { SettingsScreen(state) } }
        idle()
    }

    /**
     * A fresh client on the first server's URL with the paired token, used to read what the server
     * stored independently of the screen.
     */
    private fun api() = ApiClient(server.baseUrl(), state.apiClient.token).api

    /** Flips the switch row that says [text]. */
    private fun toggle(text: String) {
        node(text)
        // Of the nodes that contain the text, it takes the first one that also carries a
        // ToggleableState, which is the switch and not a plain text label.
        val n = nodes().first { text in it.words() && it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        // Runs the node's OnClick semantics action directly, followed by idle(), in place of the
        // shared click helper.
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the last node that says [text]: the one in the dialog on top. */
    private fun clickLast(text: String) {
        node(text)
        // nodes() lists the dialog on top after the screen beneath it, so the last match is the
        // one in front.
        var n = nodes().last { text in it.words() }
        // Walks up from the matched text until it reaches an ancestor that has a click action; if
        // no ancestor has one, parent!! throws.
        while (n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent!!
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    // ---- job 2: pair a machine

    @Test fun pairsAMachineWithAPastedLink() {
        show()
        click("Add machine")
        val link = server.newPairingLink()
        // Puts the link on the system clipboard, where the Paste button reads it.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", link))
        click("Paste")
        type("Name of this device", "phone")
        click("Pair")
        waitFor("the machine") { state.machines.value.size == 1 && !showing("Pairing link") }
        assertEquals(1, server.pairedClients())
        assertEquals(server.serverId(), state.activeMachine!!.serverId)
        node("Connected")
    }

    @Test fun theScannedQrCodeIsTheLink() {
        show()
        click("Add machine")
        click("Scan QR code")
        val scan = shadowOf(activity).nextStartedActivityForResult
        // Answers the scanner's launch with the link in the extra that scanner results use.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, server.newPairingLink()))
        idle()
        click("Pair")
        waitFor("the machine") { state.machines.value.size == 1 }
        assertEquals(1, server.pairedClients())
    }

    @Test fun aWrongLinkOrNameShowsItsErrorAndPairsNothing() {
        show()
        click("Add machine")
        // A link from the right server but with the path /pairing, which is refused before
        // anything is sent.
        type("Pairing link", "${server.baseUrl()}/pairing#v=1")
        click("Pair")
        node("Not a mobd pairing link: the path must be /pair")
        type("Pairing link", server.newPairingLink())
        type("Name of this device", "  ")
        click("Pair")
        node("Enter a name for this device")
        // An invite the server does not know is refused there, with its message.
        type("Pairing link", server.newPairingLink().replace(Regex("invite=[^&]+"), "invite=nope"))
        type("Name of this device", "phone")
        click("Pair")
        node("This invite is invalid", substring = true)
        assertEquals(0, server.pairedClients())
        assertTrue(state.machines.value.isEmpty())
    }

    // ---- job 3: manage machines

    @Test fun editsTheNameAndAnAddressLabel() {
        pair()
        show()
        click("More for 127.0.0.1")
        click("Edit")
        type("Name", "Office")
        click("Save")
        waitFor("the new name") { state.activeMachine?.name == "Office" && showing("Office") }
        click("Rename Remote")
        type("Label", "Wi-Fi")
        click("Rename")
        waitFor("the label") { state.activeMachine?.addresses?.single()?.label == "Wi-Fi" && showing("Wi-Fi") }
    }

    @Test fun selectsTheActiveMachine() {
        // A second server, so that two machines can be paired.
        val second = newServer()
        pair()
        val first = state.activeMachineId.value!!
        // Names the first machine so it can be clicked by name once the second pairing has made
        // the other machine active.
        state.saveEdits(first, "Office", emptyMap())
        pair(second)
        assertTrue(state.activeMachineId.value != first)
        show()
        click("Office")
        waitFor("the switch") { state.activeMachineId.value == first }
    }

    @Test fun addsAnAddressPicksARouteAndRemovesTheAddress() {
        pair()
        show()
        click("Add address…")
        // The same link with localhost as the host adds a second address to the same machine, and
        // the test then expects the active route to have moved to it.
        type("Pairing link", server.newPairingLink().replace("127.0.0.1", "localhost"))
        click("Pair")
        waitFor("the second address") { state.activeMachine?.addresses?.size == 2 && !showing("Pairing link") }
        assertTrue(state.activeMachine!!.mobdUrl.contains("localhost"))
        click(server.baseUrl())
        waitFor("the route") { state.activeMachine?.mobdUrl == server.baseUrl() }
        // Each address was paired separately, so the server counts two clients.
        assertEquals(2, server.pairedClients())
        click("Remove Remote 2")
        // Removing an address unpairs it at the server too, so the count drops back to one.
        waitFor("the address gone at both ends") { state.activeMachine?.addresses?.size == 1 && server.pairedClients() == 1 }
        assertEquals(server.baseUrl(), state.activeMachine!!.mobdUrl)
    }

    @Test fun removesTheMachineAndUnpairsAtTheServer() {
        pair()
        show()
        click("Remove machine")
        node("Removes it from this phone", substring = true)
        click("Remove")
        waitFor("the machine gone at both ends") { state.machines.value.isEmpty() && server.pairedClients() == 0 }
        assertEquals(null, state.unpairWarning.value)
    }

    @Test fun removingWhileTheServerIsAwayWarnsThatItStillListsThePhone() {
        pair()
        show()
        server.stop()
        click("Remove machine")
        click("Remove")
        waitFor("the warning") { state.unpairWarning.value != null }
        // The message argument prints the actual warning if the check fails.
        assertTrue(state.unpairWarning.value!!, "127.0.0.1 still lists it" in state.unpairWarning.value!!)
        assertTrue(state.machines.value.isEmpty())
    }

    @Test fun testsTheConnection() {
        pair()
        show()
        node("Connected")
        server.stop()
        click("Test connection")
        node("Cannot reach mobd")
    }

    // ---- job 10: agent settings

    @Test fun agentSettingsAreSavedToTheServer() {
        pair()
        show()
        click("Agent settings")
        click("Default effort")
        click("high")
        // Polls the server's stored settings through api() on each check, until the choice made on
        // screen arrives there.
        waitFor("the effort on the server") { runBlocking { api().settings() }.settings.agents["codex"]?.defaultEffort == "high" }
        node("Saved")

        click("Permissions")
        click("Ask before acting")
        waitFor("asking on the server") { runBlocking { api().settings() }.settings.agents["codex"]?.permissions == "ask" }
        click("Permissions")
        // "Run without asking" can appear more than once, so the option in the menu on top is
        // clicked and not another match beneath it.
        clickLast("Run without asking")
        node("Run without asking?")
        click("Allow and save")
        waitFor("bypass on the server") { runBlocking { api().settings() }.settings.agents["codex"]?.permissions == "bypass" }

        // Turning this runner off leaves codex as the only runner, and the card that follows says
        // the change waits for a restart.
        toggle("Claude Code (stand-in)")
        waitFor("the runners on the server") { runBlocking { api().config() }.values?.runners == listOf("codex") }
        node("Changes apply when mobd on 127.0.0.1 restarts.")

        click("Edit")
        type("Value", "45")
        click("Save")
        // The stored option compares as the Double 45.0, not as the text typed in.
        waitFor("the option on the server") { runBlocking { api().config() }.values?.agents?.get("codex")?.get("timeoutMinutes") == 45.0 }
    }

    @Test fun runningWithoutAskingNeedsTheConfirm() {
        pair()
        runBlocking {
            val s = api().settings().settings
            // Sets permissions to "ask" through the API before the screen opens, so the screen
            // starts from that value.
            api().saveSettings(s.copy(agents = s.agents + ("codex" to AgentSettings(permissions = "ask"))))
        }
        show()
        click("Agent settings")
        click("Permissions")
        clickLast("Run without asking")
        click("Cancel")
        idle()
        assertFalse(showing("Run without asking?"))
        // After Cancel the server still holds "ask".
        assertEquals("ask", runBlocking { api().settings() }.settings.agents["codex"]?.permissions)
    }

    @Test fun theLastRunnerStaysOn() {
        pair()
        // Saves against the current rev just read, leaving codex as the only runner.
        runBlocking { api().saveConfig(ConfigChange(api().config().rev, mapOf("runners" to listOf("codex")))) }
        show()
        click("Agent settings")
        toggle("Codex (stand-in)")
        // Turning off the last runner is refused with this notice, and the server's config stays
        // unchanged.
        node("At least one runner stays on.")
        assertEquals(listOf("codex"), runBlocking { api().config() }.values?.runners)
    }

    @Test fun aRefusedModelShowsTheServersMessage() {
        pair()
        show()
        click("Agent settings")
        type("Add a model ID", "no-such-model")
        click("Add")
        node("codex: unknown model no-such-model")
        assertFalse("no-such-model" in runBlocking { api().settings() }.settings.agents["codex"]!!.models)
    }

    // ---- job 11: mobd maintenance

    @Test fun restartsMobdAndFollowsItToTheEnd() {
        pair()
        show()
        click("mobd")
        node("mobd 1.4.2")
        click("Restart mobd")
        clickLast("Restart")
        node("Restarted")
    }

    @Test fun leavingARestartWhileItIsFollowedIsNoError() {
        pair()
        // Runs MaintenanceModel without a screen, to check how it behaves when left mid-operation.
        val model = MaintenanceModel(state.apiClient)
        runBlocking {
            val restart = launch { model.run("restart") }
            // Waits until the model has an operation in progress, so the cancel lands while the
            // restart is being followed.
            while (model.op == null) delay(10)
            restart.cancelAndJoin()
        }
        // A cancelled wait must not end up reported as an error.
        assertNull(model.error)
    }

    @Test fun updatesMobdToTheLatestRelease() {
        pair()
        show()
        click("mobd")
        click("Update to 1.5.0")
        clickLast("Update to 1.5.0")
        node("Updated to 1.5.0")
        node("mobd 1.5.0")
        node("Up to date")
    }

    @Test fun thePendingRestartCardRestartsMobd() {
        pair()
        runBlocking { api().saveConfig(ConfigChange(api().config().rev, mapOf("runners" to listOf("codex")))) }
        show()
        node("Changes apply when mobd on 127.0.0.1 restarts.")
        click("Restart mobd")
        clickLast("Restart")
        node("Restarted")
        // After the restart the saved runners are also the effective ones.
        assertEquals(listOf("codex"), runBlocking { api().config() }.effective?.runners)
    }

    // ---- job 14: background watch and notifications

    @Test fun theBackgroundWatchToggle() {
        show()
        // Background watch starts on.
        assertTrue(state.backgroundWatch.value)
        toggle("Watch in the background")
        assertFalse(state.backgroundWatch.value)
        // The choice is kept in the "mob" shared preferences under "backgroundWatch"; true is
        // passed as the default so that a missing key would fail the check.
        assertFalse(app.getSharedPreferences("mob", 0).getBoolean("backgroundWatch", true))
        toggle("Watch in the background")
        assertTrue(state.backgroundWatch.value)
    }

    @Test fun turnsOnNotifications() {
        show()
        click("Turn on notifications")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Robolectric shows no permission dialog, so the grant is set on the shadow and the result
        // is then delivered to the activity by hand.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("the notice gone") { !showing("Turn on notifications") && !showing("Notifications are off for Mob, so no notice shows.") }
        assertTrue(state.notifier.allowed)
    }

    @Test fun refusedNotificationsLeadToMobsSettings() {
        show()
        click("Turn on notifications")
        val asked = shadowOf(activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        click("Open Mob's settings")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    // ---- job 15: log

    @Test fun theLogShowsCopiesAndClears() {
        // Log is app-wide, so lines left from earlier tests are cleared before this one adds its
        // own.
        Log.clear()
        Log.add("a line for the log dialog")
        show()
        click("Open log")
        node("a line for the log dialog", substring = true)
        click("Copy")
        // Reads back the first clip item from the system clipboard.
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, "a line for the log dialog" in copied)
        click("Clear")
        node("Nothing logged yet.")
        assertFalse(showing("a line for the log dialog", substring = true))
        assertTrue(Log.entries.value.isEmpty())
    }

    // ---- job 16: acknowledgements

    @Test fun theLicencesShowEachText() {
        show()
        click("Open source licences")
        click("tus-java-client")
        node("Copyright (c) 2015 Transloadit Ltd and Contributors", substring = true)
        click("Back")
        // The list comes back in place; Robolectric draws no frame, so its lazy rows are laid out here.
        roots().forEach { it.measureAndLayoutForTest() }
        click("AndroidX and Jetpack Compose")
        node("Apache License", substring = true)
    }

    // ---- job 17: the app-update offer

    @Test fun offersANewerBuildOfTheApp() {
        val releases = updates.Releases.start(0, Path.of("stubs/updates/releases.json"))
        // Points the update check at the local manifest; the finally block clears the property and
        // stops the server even if the check throws, so neither leaks into later tests.
        System.setProperty("mob.updates", releases.manifestUrl())
        try {
            // force = true asks for a fresh check, and it runs before show(), so the screen opens
            // with the offer already known.
            runBlocking { AppUpdate.check(app, force = true) }
        } finally {
            System.clearProperty("mob.updates")
            releases.stop()
        }
        show()
        click("What's new")
        assertTrue(showing("Mob 0.2.0 is available"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The opened link is the download URL of the release that was found.
        assertEquals(AppUpdate.available.value!!.download!!.url, opened.dataString)
    }
}
