/*
 * Screens for restarting and updating one machine's mobd, all driven by a MaintenanceModel that
 * holds the loaded config, the current operation, task count and busy/error flags. OperationLine
 * renders one operation's status text; RestartCard is a compact notice that appears only when a
 * restart is pending or an operation exists, with its own confirm step; MaintenanceDialog is the
 * full-screen view with Version and Service cards and a shared confirm dialog chosen by a
 * "restart" or "upgrade" kind. Loading runs first, then checkRelease, because the release check
 * only proceeds once the model reports support.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renralio.mob.data.Machine
import com.renralio.mob.data.Maintenance
import com.renralio.mob.data.MaintenanceOp
import com.renralio.mob.data.ReleaseCheck
import com.renralio.mob.viewmodel.AppState
import kotlinx.coroutines.launch

/**
 * Service operations on one machine's mobd: restart, and update to
 * the latest release.
 */

@Composable
fun OperationLine(op: MaintenanceOp) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (op.running) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        // Failed is tested before running, so an operation flagged both failed and running is
        // drawn in the error color; a finished, successful one falls through to the primary color.
        val color = when {
            op.failed -> MaterialTheme.colorScheme.error
            op.running -> MaterialTheme.colorScheme.onSurface
            else -> MaterialTheme.colorScheme.primary
        }
        // The wording comes entirely from Maintenance.text; this row only adds the spinner and the
        // color.
        Text(Maintenance.text(op), color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shown while mobd has changed settings waiting for a restart, or while
 * an operation runs; offers the restart when mobd can do it itself.
 */
@Composable
fun RestartCard(model: MaintenanceModel, name: String) {
    // Nothing is drawn until the model has a config, so a null config hides the card regardless of
    // any running operation.
    val config = model.config ?: return
    // pendingRestart is a nullable Boolean and only true counts as pending, so with pendingRestart
    // null or false and no operation the card is hidden.
    if (config.pendingRestart != true && model.op == null) return
    val scope = rememberCoroutineScope()
    // The confirm flag lives in this composable, not in the model, so it resets to false whenever
    // the card leaves and re-enters the composition.
    var confirm by remember { mutableStateOf(false) }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While a restart is pending, only a running operation is shown, so a finished one
            // does not sit beside the restart prompt; with nothing pending, any operation,
            // finished or failed, is shown, which is what keeps the card visible after it ends.
            model.op?.let { op -> if (op.running || config.pendingRestart != true) OperationLine(op) }
            if (config.pendingRestart == true) {
                // With no tasks the sentence ends in a period; with tasks it continues after a
                // middle dot with the text from Maintenance.tasksText, for example when tasks is
                // 2.
                Text(
                    "Changes apply when mobd on $name restarts" +
                        if (model.tasks > 0) " · ${Maintenance.tasksText(model.tasks)}" else ".",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // canRestart null counts as allowed; only an explicit false hides the button.
                if (config.canRestart != false) {
                    // The button stays disabled while the model is busy or any task is counted, so
                    // a restart cannot be requested with tasks running.
                    Button(
                        onClick = { confirm = true },
                        enabled = !model.busy && model.tasks == 0,
                    ) { Text("Restart mobd") }
                }
            }
        }
    }
    // The dialog closes by clearing confirm before launching the restart; the coroutine runs in
    // the card's composition scope, which is cancelled if the card leaves the composition.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    scope.launch { restartMaintenance(model) }
                }) { Text("Restart") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
            title = { Text("Restart mobd on $name?") },
            text = { Text("It is unreachable for a few seconds.") },
        )
    }
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MaintenanceDialog(appState: AppState, machine: Machine, onClose: () -> Unit) {
    // Keyed on the machine, so switching machines builds a new model with that machine's client
    // and drops the previous model's state.
    val model = remember(machine) { MaintenanceModel(appState.clientFor(machine)) }
    val scope = rememberCoroutineScope()
    // release stays null until a check succeeds; a failed check also leaves it null.
    val releaseState = remember { mutableStateOf<ReleaseCheck?>(null) }
    var release by releaseState
    val checkingState = remember { mutableStateOf(false) }
    var checking by checkingState
    // pending selects which confirmation, if any, is shown; null means none.
    var pending by remember { mutableStateOf<String?>(null) } // "restart" | "upgrade"

    // Load the machine's state and look for a newer release whenever the machine changes.
    LaunchedEffect(model) {
        // Machines that need pairing again are never loaded or checked; the body below shows a
        // pairing message for them instead.
        if (machine.needsPairing != true) {
            // load runs before checkRelease in the same coroutine because checkRelease returns
            // immediately unless model.supported is true.
            model.load()
            checkRelease(model, { checking = it }, { release = it })
        }
    }

    // The kind is captured when the dialog opens; confirming clears pending first, then launches
    // runMaintenanceAction with an upgrade flag derived from the kind and the release and checking
    // states, which it reads the target version from and re-checks into.
    pending?.let { kind ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    scope.launch { runMaintenanceAction(model, kind, kind == "upgrade", appState, releaseState, checkingState) }
                }) {
                    // If release is null the label reads "Update to " with no version.
                    Text(if (kind == "upgrade") "Update to ${release?.latest ?: ""}" else "Restart")
                }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Cancel") } },
            title = {
                Text(if (kind == "upgrade") "Update mobd on ${machine.name}?" else "Restart mobd on ${machine.name}?")
            },
            text = {
                Text(
                    if (kind == "upgrade")
                        "mobd downloads and checks the new version, then restarts on it. If it does not start, the previous version runs again."
                    else
                        "It is unreachable for a few seconds.",
                )
            },
        )
    }

    // Turning off the platform default width lets the dialog's Scaffold take the whole window
    // width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("${machine.name} · mobd") },
                    navigationIcon = {
                        IconButton(onClick = onClose) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close")
                        }
                    },
                )
            },
        ) { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Order matters: pairing wins over everything, then explicit lack of support, then
                // the unknown state (null), and only supported == true reaches the full cards.
                when {
                    machine.needsPairing == true -> Text(
                        "Pair ${machine.name} again to manage its mobd.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    model.supported == false -> Text(
                        "Update mobd on ${machine.name} to restart or update it from here: run " +
                            "mobd upgrade there, or the install command again.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    model.supported == null -> {
                        // While support is unknown, a spinner shows until an error is set, after
                        // which the error text replaces it.
                        if (model.error == null) CircularProgressIndicator() else
                            Text(model.error ?: "", color = MaterialTheme.colorScheme.error)
                    }
                    else -> {
                        ElevatedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("Version", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                                Text("mobd ${release?.current ?: "…"}", style = MaterialTheme.typography.bodyLarge)
                                // release is a delegated state property, so it is copied to a
                                // local to allow the null and field checks below to smart-cast.
                                val check = release
                                // Three outcomes: a newer, upgradable release offers the button; a
                                // newer one that cannot be applied shows its reason; otherwise the
                                // machine is up to date.
                                if (check != null && check.newer && check.canUpgrade) {
                                    Button(
                                        onClick = { pending = "upgrade" },
                                        enabled = !model.busy && model.tasks == 0,
                                    ) { Text("Update to ${check.latest}") }
                                    // The update button is disabled while tasks run, so this line
                                    // explains why, using the same task text as the restart card.
                                    if (model.tasks > 0) {
                                        Text(
                                            "Updates once no task runs · ${Maintenance.tasksText(model.tasks)}",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                } else if (check != null && check.newer) {
                                    // A null reason leaves just "<latest> available. " with an
                                    // empty tail.
                                    Text(
                                        "${check.latest} available. ${check.reason ?: ""}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                } else if (check != null) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(
                                            Icons.Filled.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = MaterialTheme.colorScheme.primary,
                                        )
                                        Spacer(Modifier.width(4.dp))
                                        Text("Up to date", color = MaterialTheme.colorScheme.primary)
                                    }
                                } else if (checking) {
                                    // When the check failed, release is null and checking is
                                    // false, so nothing appears under the version.
                                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                                }
                            }
                        }

                        ElevatedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("Service", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                                // Unlike RestartCard, this card shows every operation, finished or
                                // running.
                                model.op?.let { OperationLine(it) }
                                // Before config loads, config?.canRestart is null, which is not
                                // false, so the button is enabled by that condition alone.
                                OutlinedButton(
                                    onClick = { pending = "restart" },
                                    enabled = !model.busy && model.tasks == 0 && model.config?.canRestart != false,
                                ) { Text("Restart mobd") }
                                // The terminal message takes precedence over the task message;
                                // only one of the two hints is shown.
                                if (model.config?.canRestart == false) {
                                    Text(
                                        "mobd runs in a terminal on ${machine.name}; restart it there.",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                } else if (model.tasks > 0) {
                                    Text(
                                        "Possible once no task runs · ${Maintenance.tasksText(model.tasks)}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                if (model.config?.pendingRestart == true) {
                                    Text(
                                        "Changed settings apply after a restart.",
                                        color = MaterialTheme.colorScheme.tertiary,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }

                        // Only shown when the config reports a refused change; the reason is
                        // printed as given.
                        model.config?.lastRejected?.let {
                            Text(
                                "Last change refused: ${it.reason}",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Configuration file problems reported by mobd are shown with a fixed
                        // "config.json:" prefix.
                        model.config?.configError?.let {
                            Text(
                                "config.json: $it",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Model errors are still shown here once support is confirmed, below the
                        // cards.
                        model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    }
}

/**
 * Does nothing, leaving checking and release untouched, unless support is confirmed true;
 * otherwise it raises checking for the duration of one latestRelease call.
 */
internal suspend fun checkRelease(
    model: MaintenanceModel,
    setChecking: (Boolean) -> Unit,
    setRelease: (ReleaseCheck?) -> Unit,
) {
    if (model.supported != true) return
    setChecking(true)
    // runCatching turns any failure of the call into a null release, so a failed check is
    // indistinguishable from no check in the UI.
    setRelease(runCatching { model.client.api.latestRelease() }.getOrNull())
    setChecking(false)
}
