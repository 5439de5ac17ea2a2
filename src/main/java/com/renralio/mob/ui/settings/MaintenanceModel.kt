/*
 * Holds Compose-observable state for server maintenance. load checks health for maintenance
 * support, then fetches the config and the queue together. save sends changes tagged with the
 * loaded config rev, and run starts an operation and polls it into op. Both call load afterwards,
 * so config and tasks are refreshed once they return.
 */
package com.renralio.mob.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.ConfigChange
import com.renralio.mob.data.ConfigView
import com.renralio.mob.data.ErrorCodeBody
import com.renralio.mob.data.Maintenance
import com.renralio.mob.data.MaintenanceOp
import com.renralio.mob.data.MaintenanceRequest
import com.renralio.mob.data.orThrow
import com.renralio.mob.data.readable

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

import retrofit2.HttpException

// Loads the server config and queue state, saves config changes and runs
// maintenance operations, polling them until they finish.
class MaintenanceModel(val client: ApiClient) {
    var supported by mutableStateOf<Boolean?>(null); private set
    var config by mutableStateOf<ConfigView?>(null); private set
    var tasks by mutableIntStateOf(0); private set
    var op by mutableStateOf<MaintenanceOp?>(null); private set
    var error by mutableStateOf<String?>(null)
    /**
     * True only while an operation exists and its latest polled state is running.
     */
    val busy get() = op?.running == true

    suspend fun load() {
        try {
            supported = client.api.getHealth().supports("maintenance")
            if (supported != true) return
            coroutineScope {
                // The queue is fetched alongside the config; a failed queue call yields null
                // instead of aborting load.
                val q = async { runCatching { client.api.queue() }.getOrNull() }
                config = client.api.config()
                tasks = Maintenance.busy(q.await())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Error text is set only when the health call itself failed; later failures keep the
            // earlier error value.
            if (supported == null) error = e.readable()
        }
    }

    // A 409 means the config was changed elsewhere; it is reloaded.
    suspend fun save(changes: Map<String, Any?>): Boolean {
        // Without a loaded config there is no rev to send, so nothing is saved.
        val current = config ?: return false
        error = null
        return try {
            val resp = client.api.saveConfig(ConfigChange(current.rev, changes))
            // The 409 is checked before orThrow, so a conflict reloads rather than reaching the
            // catch.
            if (resp.code() == 409) {
                load()
                error = "Another device changed this first. It is reloaded; make your change again."
                false
            } else {
                resp.orThrow()
                load()
                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: e.readable(); false
        }
    }

    suspend fun run(action: String, version: String? = null) {
        error = null
        try {
            val started = client.api.startMaintenance(MaintenanceRequest(action, version))
            var state = MaintenanceOp(started.operationId, action, "running", "preparing")
            op = state
            var polls = 0
            // Caps polling at 400 × 1500 ms, about ten minutes; after the cap op may still read
            // running.
            while (state.running && polls < 400) {
                polls++
                delay(1500)
                // A failed poll keeps the previous state but still counts toward the cap.
                runCatching { client.api.operation(started.operationId) }.getOrNull()?.let {
                    state = it
                    op = it
                }
            }
        } catch (e: HttpException) {
            // Any failure reading or parsing the JSON error body gives a null code and the generic
            // message.
            val code = e.response()?.errorBody()?.string()
                ?.let { runCatching { ApiClient.gson.fromJson(it, ErrorCodeBody::class.java)?.code }.getOrNull() }
            error = if (code == "tasks_running") "Tasks are running; try again when they finish." else e.readable()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.readable()
        }
        // Runs after success and failure alike, refreshing config and the task count; a cancelled
        // call ends above instead.
        load()
    }
}
