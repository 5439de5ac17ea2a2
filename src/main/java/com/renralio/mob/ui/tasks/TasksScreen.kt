/*
 * Shows the active machine's tasks by polling the API in a loop whose period depends on whether
 * any task is busy, then renders either a placeholder state or a lazy list of cards. TasksScreen
 * holds the loaded list and the last error as state keyed on the machine id, so switching machines
 * resets both to null and shows the spinner again. A counter bumped by the refresh button restarts
 * the polling effect. Each TaskCard shows a title, a StatusBadge, a meta line, any queue reason
 * and failure text, and a tap passes the task's session id to onOpenChat.
 */
package com.renralio.mob.ui.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renralio.mob.data.Status
import com.renralio.mob.data.Task
import com.renralio.mob.data.queueReasonText
import com.renralio.mob.data.readable
import com.renralio.mob.data.taskTitle
import com.renralio.mob.ui.common.relativeTime
import com.renralio.mob.viewmodel.AppState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(appState: AppState, onOpenChat: (String) -> Unit) {
    val machineId by appState.activeMachineId.collectAsState()
    // Null means not loaded yet, which is distinct from an empty list; keying remember on
    // machineId gives a new machine fresh null state, so the previous machine's tasks are never
    // shown under it.
    val tasks = remember(machineId) { mutableStateOf<List<Task>?>(null) }
    val error = remember(machineId) { mutableStateOf<String?>(null) }
    // Only used as a LaunchedEffect key: incrementing it cancels the running loop and starts a new
    // one that polls at once instead of waiting out the current delay.
    var manual by remember { mutableIntStateOf(0) }

    LaunchedEffect(machineId, manual) {
        // With no machine there is nothing to poll, and the Scaffold below shows the settings hint
        // instead.
        if (machineId == null) return@LaunchedEffect
        // Adaptive polling: every 3s while any task is busy, otherwise every
        // 15s. The delay is computed from the result of the poll that just ran,
        // and the loop ends when the effect is cancelled (machine change or
        // manual refresh).
        while (isActive) {
            try {
                val result = appState.apiClient.api.listTasks(100)
                // A missing tasks field is treated as an empty list, and the result is sorted
                // newest createdAt first.
                tasks.value = (result.tasks ?: emptyList()).sortedByDescending { it.createdAt }
                // A successful poll clears any error left by an earlier failed one.
                error.value = null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a machine change or manual refresh ends this
                // coroutine, rather than being caught below and stored as an error message.
                throw e
            } catch (err: Exception) {
                // The previous list is kept on failure, so a failing poll after a good one leaves
                // the old tasks on screen.
                error.value = err.readable()
            }
            // For example, if one task is running the next poll comes after 3 s, and if every task
            // has finished it comes after 15 s; if the first poll failed, tasks is still null and
            // the wait is 15 s.
            delay(if ((tasks.value ?: emptyList()).any { Status.busy(it.status) }) 3_000L else 15_000L)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tasks", fontWeight = FontWeight.SemiBold) },
                actions = { IconButton(onClick = { manual += 1 }) { Icon(Icons.Default.Refresh, "Refresh") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            )
        },
    ) { padding ->
        when {
            machineId == null -> Centered("Add your office computer in Settings", padding)
            // Branch order matters: an error is only shown before any list has loaded, and
            // otherwise the spinner stays until the first result arrives.
            tasks.value == null && error.value != null -> Centered("Could not load tasks\n${error.value}", padding)
            tasks.value == null -> Box(Modifier
                .fillMaxSize()
                .padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // tasks.value is non-null here because the earlier branches already handled null.
            tasks.value!!.isEmpty() -> Centered("No tasks yet\nTasks you create will appear here", padding)
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Rows are keyed by task id, so each item keeps its identity when a poll inserts
                // or reorders tasks.
                items(tasks.value!!, key = { it.id }) { task ->
                    TaskCard(task = task, onClick = { onOpenChat(task.sessionId) })
                }
            }
        }
    }
}

@Composable
private fun Centered(text: String, padding: PaddingValues) {
    Box(Modifier
        .fillMaxSize()
        .padding(padding)
        .padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

@Composable
fun TaskCard(task: Task, onClick: () -> Unit) {
    Card(modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(Modifier
            .fillMaxWidth()
            .padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title take whatever width the badge leaves, wrapping to at
                // most three lines, so the badge stays visible at the right edge.
                Text(taskTitle(task), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(8.dp))
                StatusBadge(task)
            }
            // Null runner or model and an empty relative time are dropped before joining, so a
            // task with only a runner shows just that value with no stray separators.
            val meta = listOfNotNull(task.runner, task.model, relativeTime(task.createdAt).ifEmpty { null }).joinToString(" · ")
            Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Why the task is queued, if there is a reason to show.
            queueReasonText(task.queueReason)?.let { reason ->
                Text(reason, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Failure detail shown on the row for failed tasks.
            task.error?.takeIf { task.status == "failed" && it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
fun StatusBadge(task: Task) {
    // Each case picks a fixed background colour and a label, and the first matching case wins.
    val (bg, label) = when {
        // A task waiting on the user takes precedence over its status.
        task.waiting == true -> Color(0xFFF59E0B) to "Needs you"
        // The position is shown when known, for example 2 gives "Queued #2", otherwise the label
        // is plain "Queued".
        task.status == "queued" -> Color(0xFF6B7280) to (task.queuePosition?.let { "Queued #$it" } ?: "Queued")
        task.status == "running" -> Color(0xFF2563EB) to "Running"
        task.status == "succeeded" -> Color(0xFF16A34A) to "Succeeded"
        task.status == "failed" -> Color(0xFFDC2626) to "Failed"
        task.status == "cancelled" -> Color(0xFFEA580C) to "Cancelled"
        else -> Color(0xFF6B7280) to task.status
    }
    // The label is always drawn in white on the chosen colour, and any status not listed above
    // shows its raw text on grey.
    Surface(shape = MaterialTheme.shapes.small, color = bg) {
        Text(label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}
