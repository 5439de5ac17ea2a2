/*
 * Builds the app's root screen: one navigation host with chat, tasks, files and settings
 * destinations, placed inside one of two layouts chosen by the available width. At 600dp and wider
 * there is a navigation rail, plus a fixed session pane beside chat. Narrower windows get a bottom
 * bar and a swipe drawer that holds the session list. All tab switches go through the private go
 * helper, so every path shares the same back-stack rules. State read from AppState controls a
 * warning dialog, the badge count on the Chat item, and forced jumps back to chat.
 */
package com.renralio.mob.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.renralio.mob.ui.chat.ChatScreen
import com.renralio.mob.ui.chat.SessionDrawer
import com.renralio.mob.ui.files.FilesScreen
import com.renralio.mob.ui.settings.SettingsScreen
import com.renralio.mob.ui.tasks.TasksScreen
import com.renralio.mob.viewmodel.AppState

import kotlinx.coroutines.launch

/**
 * Root UI for M-Ob.
 *
 * Two layouts switch on window width:
 *  - compact (< 600dp): the session list is a swipe drawer opened from the
 *    chat screen, next to a bottom navigation bar.
 *  - wide (>= 600dp): a fixed session pane on the left while on chat,
 *    next to a navigation rail.
 */

private fun NavHostController.go(route: String) {
    // Pops everything above the start destination and saves its state. This keeps the back stack
    // to at most one tab on top of chat.
    navigate(route) {
        popUpTo(graph.startDestinationId) {
            saveState = true
        }
        // Tapping the tab that is already showing reuses the current entry instead of stacking a
        // duplicate.
        launchSingleTop = true
        // Brings back the state saved when this tab was last popped, so returning to a tab
        // restores where it was left.
        restoreState = true
    }
}

@Composable
fun MobApp(appState: AppState) {
    // The controller is remembered outside BoxWithConstraints. Because of that, the back stack
    // survives when the width crosses 600dp and the layout swaps.
    val nav = rememberNavController()
    // Before the first back-stack entry exists the route is null, so it falls back to "chat" to
    // match the start destination.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route ?: "chat"
    val sessionDrawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val showChat by appState.showChat.collectAsState()
    val waitingCount by appState.waitingCount.collectAsState()

    val warning by appState.unpairWarning.collectAsState()
    // The dialog stays shown for as long as the flow holds a non-null message. Both dismissing it
    // and pressing OK call dismissUnpairWarning.
    warning?.let { msg ->
        AlertDialog(
            onDismissRequest = appState::dismissUnpairWarning,
            confirmButton = {
                TextButton(onClick = appState::dismissUnpairWarning) {
                    Text("OK")
                }
            },
            title = { Text("Unpaired") },
            text = { Text(msg) },
        )
    }

    // Keyed on the value, so every change re-runs the effect. A value of zero or less does
    // nothing; a positive one closes the drawer and switches to chat.
    LaunchedEffect(showChat) {
        if (showChat > 0) {
            sessionDrawer.close()
            nav.go("chat")
        }
    }
    // Enabled only while the drawer is open, so Back closes the drawer instead of popping a tab.
    BackHandler(sessionDrawer.isOpen) { scope.launch { sessionDrawer.close() } }

    val tabs = listOf(
        Triple("chat", "Chat", Icons.AutoMirrored.Filled.Chat),
        Triple("tasks", "Tasks", Icons.AutoMirrored.Filled.List),
        Triple("files", "Files", Icons.Filled.Folder),
        Triple("settings", "Settings", Icons.Filled.Settings),
    )
    // Shared nav icon: the Chat item carries a badge with the waiting count.
    val navIcon: @Composable (String, String, ImageVector) -> Unit = { tabRoute, tabLabel, tabIcon ->
        if (tabRoute == "chat") {
            // The badge appears only for a positive count; with a count of 3 it shows "3".
            BadgedBox(badge = { if (waitingCount > 0) Badge { Text("$waitingCount") } }) {
                // The content description adds the count, e.g. "Chat, 3 waiting for you", so
                // screen readers announce it.
                Icon(tabIcon, if (waitingCount > 0) "$tabLabel, $waitingCount waiting for you" else tabLabel)
            }
        } else {
            Icon(tabIcon, tabLabel)
        }
    }

    // The screens, hosted inside whichever layout the width picks.
    val openSettings: () -> Unit = { nav.go("settings") }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // A width of 599dp gives the compact layout; 600dp gives the wide one.
        val wide = maxWidth >= 600.dp
        // The NavHost is defined once and hosted by whichever layout branch runs, so both layouts
        // share the same destinations.
        val screens: @Composable (Modifier) -> Unit = { modifier ->
            NavHost(nav, startDestination = "chat", modifier = modifier) {
                composable("chat") {
                    // In the wide layout this passes null for onOpenSessions, since the session
                    // pane is already beside the chat there.
                    ChatScreen(
                        appState,
                        onOpenSessions = if (wide) null else {
                            { scope.launch { sessionDrawer.open() } }
                        },
                        onOpenSettings = openSettings,
                    )
                }
                composable("tasks") {
                    // Opening a task opens it in chat and switches to the chat tab.
                    TasksScreen(appState) { id ->
                        appState.chat.open(id)
                        // After appState.chat.open(id), this switches to the chat tab so the
                        // opened task is visible.
                        nav.go("chat")
                    }
                }
                composable("settings") { SettingsScreen(appState) }
                composable("files") { FilesScreen(appState) }
            }
        }

        if (wide) {
            Row(Modifier.fillMaxSize()) {
                // The rail and the bottom bar take their items from the same tabs list and the
                // same navIcon. Keep both in step when adding a tab.
                NavigationRail {
                    Spacer(Modifier.height(8.dp))
                    tabs.forEach { (tabRoute, tabLabel, tabIcon) ->
                        NavigationRailItem(
                            selected = route == tabRoute,
                            onClick = { nav.go(tabRoute) },
                            icon = { navIcon(tabRoute, tabLabel, tabIcon) },
                            label = { Text(tabLabel) },
                        )
                    }
                }
                // The embedded pane is shown only while on chat. Its onClose does nothing because
                // there is no drawer to close here.
                if (route == "chat") {
                    // Always-visible session pane beside the chat.
                    SessionDrawer(appState, onClose = {}, onOpenSettings = openSettings, embedded = true)
                    VerticalDivider()
                }
                // The weight gives the screens all the width left after the rail and, on chat, the
                // pane.
                screens(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            // Uses the same drawer state that the showChat effect and the Back handler close.
            ModalNavigationDrawer(
                drawerState = sessionDrawer,
                // Swiping the drawer open works on chat only.
                gesturesEnabled = route == "chat",
                drawerContent = {
                    SessionDrawer(
                        appState,
                        onClose = { scope.launch { sessionDrawer.close() } },
                        onOpenSettings = {
                            scope.launch { sessionDrawer.close() }
                            openSettings()
                        },
                    )
                },
            ) {
                // The Scaffold's inner padding is passed on to the screens so their content is not
                // hidden behind the bottom bar.
                Scaffold(
                    bottomBar = {
                        NavigationBar {
                            tabs.forEach { (tabRoute, tabLabel, tabIcon) ->
                                NavigationBarItem(
                                    selected = route == tabRoute,
                                    onClick = { nav.go(tabRoute) },
                                    icon = { navIcon(tabRoute, tabLabel, tabIcon) },
                                    label = { Text(tabLabel) },
                                )
                            }
                        }
                    },
                ) { inner ->
                    screens(Modifier.padding(inner))
                }
            }
        }
    }
}
