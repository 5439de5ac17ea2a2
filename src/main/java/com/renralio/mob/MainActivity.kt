/*
 * Hosts the Compose UI over the AppState shared through MobApplication, and ties that state to
 * this activity's lifecycle. onCreate applies a debug-only launch option, sets the content, opens
 * a chat from the launch intent on a fresh start, and asks for local network and notification
 * permissions. onStart refreshes network state, starts an update check, marks file transfers as
 * foreground and resyncs chat. onStop reverses this by turning sound off and pausing transfers.
 * Chats named in intent extras open through openFrom, from both onCreate and onNewIntent.
 */
package com.renralio.mob

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.renralio.mob.data.AppUpdate
import com.renralio.mob.data.LocalNetwork
import com.renralio.mob.ui.MobApp
import com.renralio.mob.ui.theme.MobTheme
import com.renralio.mob.viewmodel.AppState
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The answer is ignored; the prompt is shown at most once, guarded by the "askedNotifications"
     * flag in onCreate.
     */
    private val askNotifications: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    // Whatever the answer, LocalNetwork re-checks its state.
    private val askLocalNetwork: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { LocalNetwork.refresh(this@MainActivity) }

    /**
     * Read through the Application on each access, so every activity sees the same lazily built
     * AppState.
     */
    private val appState: AppState get() = (application as MobApplication).appState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val state = appState

        // Debuggable builds let the launch intent pick relay-only streaming;
        // absent extras leave the setting untouched.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            val launch = intent
            if (launch != null && launch.hasExtra("liveRelayOnly")) {
                state.stream.relayOnly = launch.getBooleanExtra("liveRelayOnly", false)
            }
        }

        setContent {
            MobTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    MobApp(state)
                }
            }
        }

        // A non-null saved state means the activity was recreated, so skipping here keeps the same
        // launch intent from reopening its chat.
        if (savedInstanceState == null) {
            openFrom(intent)
        }

        // Ask for local network access while it is blocked.
        LocalNetwork.refresh(this)
        // refresh runs first so that blocked reflects the current state before deciding whether to
        // prompt.
        if (LocalNetwork.blocked.value) askLocalNetwork.launch("android.permission.ACCESS_LOCAL_NETWORK")

        // Android 13+: ask for notifications only once.
        val prefs = getSharedPreferences("mob", MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !state.notifier.allowed &&
            !prefs.getBoolean("askedNotifications", false)
        ) {
            // The flag is saved before the prompt, so a dismissed or denied request is not shown
            // again on later launches.
            prefs.edit().putBoolean("askedNotifications", true).apply()
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Open the chat named in the intent's extras, if any.
        openFrom(intent)
    }

    override fun onStart() {
        super.onStart()
        LocalNetwork.refresh(this)
        // Launched in lifecycleScope, so the check is cancelled if the activity is destroyed
        // before it finishes.
        lifecycleScope.launch { AppUpdate.check(this@MainActivity) }
        appState.files.foreground = true
        appState.chat.resync()
    }

    override fun onStop() {
        // When the screen goes away the sound stops with it.
        if (appState.stream.sound.value.isOn) {
            appState.stream.setSound(false)
        }
        appState.files.foreground = false
        appState.files.pauseAll()
        super.onStop()
    }

    /**
     * Needs a non-empty "machine" extra; a null intent or a missing or empty extra returns without
     * opening anything, while a missing "session" extra is passed on as null.
     */
    private fun openFrom(intent: Intent?) {
        val machine = intent?.getStringExtra("machine")?.takeIf { it.isNotEmpty() }
            ?: return
        appState.openChat(machine, intent.getStringExtra("session"))
    }
}
