/*
 * The Chat tab: the open conversation of the active machine, or a new one, with the composer
 * below it. The top bar opens the session list (on narrow screens), starts a new chat, opens the
 * Live view and the desktop drawer, and edits the conversation's handle. Banners above the thread
 * tell of a machine that can't be reached, a sync that failed or fell back to the saved copy, an
 * error, pressure on the office computer and collaboration requests. The thread follows new rows
 * while it is at the bottom and loads older turns at the top. The composer picks the runner,
 * model and effort, attaches images (each previewed and uploaded at once), mentions other agents
 * and sends, or steers and stops the running turn. While the Live view is open it takes the whole
 * screen; the draft stays as it was.
 */
package com.renralio.mob.ui.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.MentionProblem
import com.renralio.mob.data.Runner
import com.renralio.mob.data.TimelineItem
import com.renralio.mob.data.insertMention
import com.renralio.mob.data.resourceWarning
import com.renralio.mob.data.sessionDesktops
import com.renralio.mob.ui.desktop.DesktopDrawer
import com.renralio.mob.ui.desktop.LiveView
import com.renralio.mob.viewmodel.AppState
import com.renralio.mob.viewmodel.ChatStore
import com.renralio.mob.viewmodel.SyncState
import kotlinx.coroutines.launch

/**
 * The chat of [appState]'s active machine. [onOpenSessions] opens the session list, null where
 * the list is already beside the chat; [onOpenSettings] leads to pairing a machine.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(appState: AppState, onOpenSessions: (() -> Unit)?, onOpenSettings: () -> Unit) {
    val chat = appState.chat
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The draft lives above the Live view, so opening and closing it keeps what was typed.
    val text = remember { mutableStateOf("") }
    val mentioned = remember { mutableStateOf(setOf<String>()) }
    val mentionProblems = remember { mutableStateOf(listOf<MentionProblem>()) }
    val attachments = remember { mutableStateListOf<Attachment>() }
    var nextKey by remember { mutableIntStateOf(0) }
    // Each picked image is previewed and uploaded at once; the send waits for the uploads.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        uris.forEach { uri ->
            val a = Attachment(nextKey++, uri)
            attachments.add(a)
            scope.launch { PreviewLoader(a, context, uri).load() }
            scope.launch { ImageUploader(a, appState, context, uri).upload() }
        }
    }

    val showLive by appState.showLiveView.collectAsState()
    if (showLive) {
        LiveView(appState)
        return
    }

    val machines by appState.machines.collectAsState()
    val activeId by appState.activeMachineId.collectAsState()
    val health by appState.health.collectAsState()
    val healthError by appState.healthError.collectAsState()
    val waiting by appState.waitingCount.collectAsState()
    val showDesktops by appState.showDesktopDrawer.collectAsState()
    val currentIdState = chat.currentId.collectAsState()
    val detailState = chat.detail.collectAsState()
    val detail = detailState.value
    val session = detail?.session?.takeIf { it.id == currentIdState.value }
    var editingHandle by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    if (editingHandle && session != null) HandleDialog(appState, session) { editingHandle = false }

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxSize()) {
            TopAppBar(
                navigationIcon = {
                    if (onOpenSessions != null) {
                        IconButton(onClick = onOpenSessions) {
                            BadgedBox(
                                badge = { if (waiting > 0) Badge { Text("$waiting") } },
                                content = ComposableSingletons.chatsBadgeIcon,
                            )
                        }
                    }
                },
                title = {
                    Column {
                        Text(
                            session?.displayTitle ?: "New chat",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            HandleBadge(session?.handle, session?.archived == true)
                            appState.activeMachine?.let {
                                Text(it.name, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                            }
                        }
                    }
                },
                actions = {
                    if (currentIdState.value != null) {
                        IconButton(onClick = { chat.open(null) }, content = ComposableSingletons.newChatIcon)
                    }
                    if (activeId != null) {
                        IconButton(onClick = appState::openLiveView) { Icon(Icons.Filled.DesktopWindows, contentDescription = "Live view") }
                    }
                    if (health.sessionDesktops) {
                        IconButton(onClick = remember(appState) { ToggleDesktopDrawerAction(appState) }) {
                            Icon(Icons.Filled.Layers, contentDescription = "Desktops")
                        }
                    }
                    Box {
                        IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "More") }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            if (session != null) {
                                DropdownMenuItem(
                                    text = { Text(if (session.handle == null) "Set handle…" else "Change handle…") },
                                    leadingIcon = { Icon(Icons.Filled.AlternateEmail, contentDescription = null) },
                                    onClick = { menu = false; editingHandle = true },
                                )
                            }
                            DropdownMenuItem(
                                text = { Text("Refresh") },
                                leadingIcon = { Icon(Icons.Filled.Refresh, contentDescription = null) },
                                onClick = { menu = false; chat.refreshAll() },
                            )
                        }
                    }
                },
            )
            if (machines.isEmpty()) {
                NoMachine(onOpenSettings)
                return@Column
            }
            Banners(appState, healthError)
            Box(Modifier.weight(1f).fillMaxWidth()) { Thread(appState) }
            Composer(appState, text, mentioned, mentionProblems, attachments) { pick.launch("image/*") }
        }
        if (showDesktops) DesktopDrawer(appState, onClose = appState::toggleDesktopDrawer)
    }
}

/** What the chat shows before any machine is paired. */
@Composable
private fun NoMachine(onOpenSettings: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("No office computer yet", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Pair this phone with mobd on your office computer to chat with its agents.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        Button(onClick = onOpenSettings, content = ComposableSingletons.openSettingsText)
    }
}

/** A strip above the thread: [text], tinted as an error when [error], with [actions] at its end. */
@Composable
private fun Banner(text: String, error: Boolean = false, actions: @Composable () -> Unit = {}) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        shape = RoundedCornerShape(10.dp),
        color = if (error) scheme.errorContainer else scheme.surfaceVariant,
    ) {
        Row(Modifier.padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text,
                modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = if (error) scheme.onErrorContainer else scheme.onSurfaceVariant,
            )
            actions()
        }
    }
}

/** The machine, sync, error, resource and collaboration banners. */
@Composable
private fun Banners(appState: AppState, healthError: String?) {
    val chat = appState.chat
    val sync by chat.sync.collectAsState()
    val error by chat.error.collectAsState()
    val memory by appState.desktops.memory.collectAsState()
    val disk by appState.desktops.disk.collectAsState()
    val dismissed by appState.desktops.dismissed.collectAsState()
    val health by appState.health.collectAsState()
    healthError?.let { Banner(it, error = true) }
    when (sync) {
        SyncState.Syncing -> LinearProgressIndicator(Modifier.fillMaxWidth())
        SyncState.Offline -> Banner("Offline: showing the copy saved on this phone") {
            TextButton(onClick = remember(chat) { ChatResyncAction(chat) }, content = ComposableSingletons.retryText)
        }
        SyncState.Failed -> Banner("Couldn't bring this conversation up to date", error = true) {
            TextButton(onClick = remember(chat) { ChatResyncAction(chat) }, content = ComposableSingletons.retryText)
        }
        SyncState.None -> {}
    }
    error?.let {
        Banner(it, error = true) { IconButton(onClick = chat::clearError, content = ComposableSingletons.dismissIcon) }
    }
    // Pressure on the office computer, until dismissed; a change of level shows it again.
    resourceWarning(memory, disk)?.takeIf { it.key != dismissed }?.let { w ->
        Banner(w.lines.joinToString("\n")) {
            Column(horizontalAlignment = Alignment.End) {
                IconButton(onClick = { appState.desktops.dismiss(w.key) }, content = ComposableSingletons.dismissIcon)
                TextButton(onClick = remember(appState) { ToggleDesktopDrawerAction(appState) }, content = ComposableSingletons.showDesktopsText)
            }
        }
    }
    if (health?.supports("agentCollaboration") == true) CollabStrip(appState, Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
}

/** The open conversation, its loading state, or the start of a new one. */
@Composable
private fun Thread(appState: AppState) {
    val chat = appState.chat
    val currentId by chat.currentId.collectAsState()
    val detailState = chat.detail.collectAsState()
    val loading by chat.loading.collectAsState()
    val loadError by chat.loadError.collectAsState()
    val olderLoading by chat.olderLoading.collectAsState()
    val olderError by chat.olderError.collectAsState()
    val machine = appState.activeMachine
    val detail = detailState.value
    if (currentId == null) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("New chat", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                "Your message starts a conversation with an agent on ${machine?.name ?: "the office computer"}.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }
    if (detail == null) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val why = loadError
            if (why != null) {
                Text("Couldn't show this conversation: $why", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(12.dp))
                Button(onClick = remember(chat) { ChatRetryAction(chat) }, content = ComposableSingletons.retryText)
            } else if (loading) {
                CircularProgressIndicator()
            }
        }
        return
    }
    val rows = remember(detail) { timeline(detail) }
    val lastFooter = rows.lastOrNull { it is TimelineItem.Footer }?.id
    val content = remember(rows, appState, lastFooter) { ChatItemContent(rows, appState, lastFooter, detailState) }
    val listState = rememberLazyListState()
    // Whether new rows scroll into view: on while the thread sits at the bottom, off once the
    // user scrolls away from it.
    val follow = remember(currentId) { mutableStateOf(true) }
    LaunchedEffect(listState, follow) {
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()
            val atBottom = last == null || (last.index == info.totalItemsCount - 1 && last.offset + last.size <= info.viewportEndOffset + 4)
            Triple(info.totalItemsCount > 1, listState.isScrollInProgress, atBottom)
        }.collect(ChatFollowCollector(follow))
    }
    // Keyed on the last row, so a page of older turns coming in above doesn't move the thread.
    LaunchedEffect(rows.lastOrNull(), follow.value) {
        if (follow.value && rows.isNotEmpty()) listState.scrollToItem(rows.size)
    }
    // Reaching the top of the thread after scrolling up brings the next page of older turns.
    LaunchedEffect(listState, chat, follow) {
        snapshotFlow { listState.firstVisibleItemIndex == 0 && !follow.value && chat.hasOlder(detailState.value) }
            .collect(ChatOlderCollector(chat))
    }
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        item(key = "older") {
            Box(Modifier.fillMaxWidth().heightIn(min = 4.dp), contentAlignment = Alignment.Center) {
                val why = olderError
                when {
                    olderLoading -> CircularProgressIndicator(Modifier.padding(8.dp).size(20.dp), strokeWidth = 2.dp)
                    why != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(why, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = remember(chat) { ChatLoadOlderAction(chat) }, content = ComposableSingletons.retryText)
                    }
                    chat.hasOlder(detail) -> TextButton(onClick = remember(chat) { ChatLoadOlderAction(chat) }) { Text("Load older messages") }
                }
            }
        }
        items(rows.size, key = { rows[it].id }) { content.invoke(this, it) }
    }
}

/** The mention fixes and picker, the images, the turn options and the message field. */
@Composable
private fun Composer(
    appState: AppState,
    text: MutableState<String>,
    mentioned: MutableState<Set<String>>,
    mentionProblems: MutableState<List<MentionProblem>>,
    attachments: SnapshotStateList<Attachment>,
    onAttach: () -> Unit,
) {
    val chat = appState.chat
    val currentIdState = chat.currentId.collectAsState()
    val sendingState = chat.sending.collectAsState()
    val detail by chat.detail.collectAsState()
    val cancelling by chat.cancelling.collectAsState()
    val sessions by chat.sessions.collectAsState()
    val health by appState.health.collectAsState()
    val turnPrefs by appState.turnPrefs.collectAsState()
    val activeId by appState.activeMachineId.collectAsState()
    val currentId = currentIdState.value
    val session = detail?.session?.takeIf { it.id == currentId }
    val busy = currentId != null && detail?.busy == true
    val collaboration = health?.supports("agentCollaboration") == true

    // The turn options: a new chat takes its picks from the turn preferences, an open one from
    // its session; either falls back to the runner's defaults.
    val machine = activeId.orEmpty()
    val runners = health?.runners.orEmpty().filter { it.available != false }
    val picked = if (currentId == null) turnPrefs["turn.$machine.runner"] else session?.runner
    val runner = runners.firstOrNull { it.name == picked } ?: runners.firstOrNull { it.default == true } ?: runners.firstOrNull()
    val runnerKey = "$machine.${runner?.name.orEmpty()}"
    val model = (if (currentId == null) turnPrefs["turn.$runnerKey.model"] else session?.model) ?: runner?.defaultModel.orEmpty()
    val effort = (if (currentId == null) turnPrefs["turn.$runnerKey.effort"] else session?.effort) ?: runner?.defaultEffort.orEmpty()
    val efforts = runner?.efforts.orEmpty()
    val canSteer = runner?.steer != false
    // An image that failed stays, marked, until it is removed, and holds the send like one still
    // uploading.
    val uploading = attachments.any { it.id == null }
    val ready = attachments.mapNotNull { it.id }

    Surface(tonalElevation = 2.dp) {
        Column(Modifier.fillMaxWidth().imePadding().padding(horizontal = 8.dp, vertical = 6.dp)) {
            mentionProblems.value.forEach { p ->
                MentionProblemRow(appState, p, currentId) { mentionProblems.value = mentionProblems.value - p }
            }
            if (collaboration && mentionQueryOpen(text.value)) {
                MentionPicker(appState, text.value, currentId) { s ->
                    text.value = insertMention(text.value, s.handle ?: s.id.take(6))
                    mentioned.value = mentioned.value + s.id
                }
            }
            if (attachments.isNotEmpty()) {
                val shown = attachments.toList()
                LazyRow(Modifier.padding(bottom = 6.dp)) {
                    items(shown.size, key = { shown[it].key }) { AttachmentItemContent(shown, attachments).invoke(this, it) }
                }
            }
            if (runner != null) {
                TurnOptions(appState, chat, machine, currentId, runners, runner, runnerKey, model, effort)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (runner?.images != false) {
                    IconButton(onClick = onAttach) { Icon(Icons.Filled.AddPhotoAlternate, contentDescription = "Attach image") }
                }
                val all = (sessions + chat.archived.value.orEmpty()).distinctBy { it.id }
                val tint = MaterialTheme.colorScheme.primary
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.weight(1f).heightIn(max = 160.dp),
                    label = { Text(if (busy && canSteer) "Steer the running turn" else "Message") },
                    visualTransformation = if (collaboration && mentionsResolve(text.value, all, currentId)) MentionHighlight(all, currentId, tint) else VisualTransformation.None,
                    shape = RoundedCornerShape(18.dp),
                )
                if (busy) {
                    if (cancelling) {
                        CircularProgressIndicator(Modifier.padding(12.dp).size(20.dp), strokeWidth = 2.dp)
                    } else {
                        IconButton(onClick = remember(chat) { CancelAction(chat) }) {
                            Icon(Icons.Filled.Stop, contentDescription = "Stop the turn", tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                val send = SendAction(
                    canSteer, chat, busy, uploading, collaboration, model, effort, runner, ready, text, sendingState,
                    currentIdState, mentioned, mentionProblems, efforts, runner != null, appState, text.value, runnerKey, attachments,
                )
                IconButton(
                    onClick = send,
                    enabled = text.value.isNotBlank() && !sendingState.value && !uploading && (!busy || canSteer),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = if (busy) "Steer" else "Send")
                }
            }
        }
    }
}

/** The runner (new chats only), model and effort of the next turn, each a chip with a menu. */
@Composable
private fun TurnOptions(
    appState: AppState,
    chat: ChatStore,
    machine: String,
    currentId: String?,
    runners: List<Runner>,
    runner: Runner,
    runnerKey: String,
    model: String,
    effort: String,
) {
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // An open conversation keeps its runner.
        if (currentId == null && runners.size > 1) {
            OptionChip(runner.title, "Runner", runners.map { it.name to it.title }) { appState.setTurnPref("$machine.runner", it) }
        }
        val models = runner.models.orEmpty()
        if (models.isNotEmpty()) {
            OptionChip(model.ifEmpty { "Model" }, "Model", models.map { it to it }) { m ->
                if (currentId == null) appState.setTurnPref("$runnerKey.model", m) else chat.setTurnSettings(model = m)
            }
        }
        val efforts = runner.efforts.orEmpty()
        if (efforts.isNotEmpty()) {
            OptionChip(effort.ifEmpty { "Effort" }, "Effort", efforts.map { it to it }) { e ->
                if (currentId == null) appState.setTurnPref("$runnerKey.effort", e) else chat.setTurnSettings(effort = e)
            }
        }
    }
}

/** A chip showing [label]; its menu offers [choices] (value to label) and hands the pick to [onPick]. */
@Composable
private fun OptionChip(label: String, what: String, choices: List<Pair<String, String>>, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        Surface(
            onClick = { open = true },
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Row(Modifier.padding(start = 10.dp, end = 4.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Icon(Icons.Filled.ArrowDropDown, contentDescription = what, modifier = Modifier.size(18.dp))
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            choices.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onPick(value) })
            }
        }
    }
}
