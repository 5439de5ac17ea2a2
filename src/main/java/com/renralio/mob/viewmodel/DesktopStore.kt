/*
 * Holds the session map, memory and disk figures for one bound machine as StateFlows, filled by
 * list requests and by pushed updates. attach binds a client, clears the per-machine state and
 * starts a refresh. Every request goes through the private launch, which records the client and
 * generation at issue time and drops work that outlives a rebind. HTTP error statuses become an
 * ApiError through failure. Thrown exceptions are logged; an unauthorized one goes to
 * onUnauthorized, and any other one goes to message unless the call is quiet.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.ApiError
import com.renralio.mob.data.DesktopInfo
import com.renralio.mob.data.DiskInfo
import com.renralio.mob.data.MemoryInfo
import com.renralio.mob.data.apiError
import com.renralio.mob.data.withDesktop
import com.renralio.mob.data.isUnauthorized
import com.renralio.mob.data.readable
import com.renralio.mob.data.seedErrorText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import retrofit2.Response

/** The desktop sessions of the bound machine, with the container's memory and disk
 *  figures, kept in sync by list requests and pushed updates. */
class DesktopStore(
    private val scope: CoroutineScope,
    private val onUnauthorized: (machineId: String, token: String?) -> Unit,
) {
    /**
     * A null value means detached: launch returns without running anything, and the apply methods
     * ignore pushes.
     */
    private var api: ApiClient? = null
    /**
     * Only read when an unauthorized failure is passed to onUnauthorized.
     */
    private var machineId = ""
    val enabled: Boolean get() = api != null

    /** Called with each pushed desktop update applied by [applyDesktop]. */
    var onChange: ((DesktopInfo) -> Unit)? = null

    /** Bumped by [attach]. Work started through [launch] carries the value current
     *  when it was issued and is dropped if it no longer matches, so a reply that
     *  lands after a rebind is not applied to the new binding. */
    private var generation = 0

    /** `sessionId` → session, kept as the latest state the backend reported. */
    private val _desktops = MutableStateFlow<Map<String, DesktopInfo>>(emptyMap())
    val desktops: StateFlow<Map<String, DesktopInfo>> = _desktops

    /** Container memory, from the list sync and pushes, or null when not reported. */
    private val _memory = MutableStateFlow<MemoryInfo?>(null)
    val memory: StateFlow<MemoryInfo?> = _memory

    /** Disk usage, from the list sync and pushes, or null when not reported. */
    private val _disk = MutableStateFlow<DiskInfo?>(null)
    val disk: StateFlow<DiskInfo?> = _disk

    /** The key the user last dismissed, or null. Reset by [attach]. */
    private val _dismissed = MutableStateFlow<String?>(null)
    val dismissed: StateFlow<String?> = _dismissed

    /** A non-silent problem meant for the user (close/seed failure), or null.
     *  Shown in an alert the user dismisses via [clearMessage]. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /** Bind to [client] for [machine] and reset the per-machine state. With [enabled]
     *  false the store is detached and ignores pushes until bound again. */
    fun attach(client: ApiClient, machine: String, enabled: Boolean) {
        // A repeat attach with the same enabled client keeps the current lists and generation. An
        // attach with enabled false always runs the reset below.
        if (enabled && api === client) return   // already bound to this client
        generation++    // strand everything issued for the old binding (see [generation])
        api = if (enabled) client else null
        machineId = machine
        // The previous machine's sessions, figures and dismissed key are cleared before the new
        // list arrives, so nothing from it is shown under the new binding.
        _desktops.value = emptyMap()
        _memory.value = null
        _disk.value = null
        _dismissed.value = null
        // After a detach this does nothing, because launch returns while api is null.
        refresh()
    }

    /** Called once the UI has shown [message]. */
    fun clearMessage() { _message.value = null }

    /** Remember [key] as dismissed by the user. */
    fun dismiss(key: String) { _dismissed.value = key }

    /** Reloads the session list; a missing `desktops` counts as empty. Memory and
     *  disk are replaced only when the response reports them (an absent field keeps
     *  the last known value). */
    fun refresh() {
        // With quiet set, a failed list request is still logged and can still trigger
        // onUnauthorized, but it never fills message.
        launch(quiet = true) { api ->
            val response = api.api.listDesktops()
            if (api !== this.api) return@launch   // rebound mid-flight: not this machine's
            // associateBy keeps the last entry for a repeated sessionId.
            _desktops.value = (response.desktops ?: emptyList()).associateBy { it.sessionId }
            response.memory?.let { _memory.value = it }
            response.disk?.let { _disk.value = it }
        }
    }

    /** A pushed desktop update: merge it into [desktops] and notify [onChange]. */
    fun applyDesktop(d: DesktopInfo) {
        if (api == null) return
        // The map comes from the data package's apply extension, and the result replaces the whole
        // value of the flow.
        _desktops.value = _desktops.value.withDesktop(d)
        onChange?.invoke(d)
    }

    /** A pushed memory rollup: install it as pushed. */
    fun applyMemory(m: MemoryInfo) {
        if (api == null) return
        _memory.value = m
    }

    /** A pushed disk usage update. */
    fun applyDisk(d: DiskInfo) {
        if (api == null) return
        _disk.value = d
    }

    /** Close [sessionId], report a failure in [message], then resync the list. */
    fun close(sessionId: String) {
        // This call is not quiet. An error status sets message here, and an exception sets it
        // through the launch handler.
        launch { api ->
            failure(api.api.closeDesktop(sessionId))?.let { _message.value = it.message }
            // The refresh runs whether or not the close succeeded. It is issued as a new launch
            // under the generation current at that moment.
            refresh()
        }
    }

    /** Seed new conversations from [sessionId]'s browser logins; the outcome is
     *  reported in [message]. */
    fun seed(sessionId: String) {
        launch { api ->
            val e = failure(api.api.seedDesktop(sessionId))
            // When the seed fails, the text comes from seedErrorText. When it succeeds, the fixed
            // confirmation below is shown, so message is set after every completed seed.
            val text = e?.let { seedErrorText(it) }
                ?: "New conversations start with this conversation's browser logins."
            _message.value = text
        }
    }

    /**
     * Returns null for any 2xx status. Otherwise it builds an ApiError from the error body text,
     * which may be null, and the status code.
     */
    private fun <T> failure(response: Response<T>): ApiError? =
        if (response.isSuccessful) null
        else apiError(response.errorBody()?.string(), response.code())

    private fun launch(
        quiet: Boolean = false,
        block: suspend (ApiClient) -> Unit,   // receives the api INSTANCE it was issued against
    ) {
        // The client and generation are captured here. For example, a request issued at generation
        // 3 whose reply arrives after attach raised it to 4 is discarded.
        val api = api ?: return
        val gen = generation
        scope.launch {
            try {
                // Re-checked inside the coroutine too: a rebind can land between
                // the launch and its first line of work.
                if (gen != generation) return@launch
                block(api)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch   // failed against a client no longer bound
                Log.error("desktops: ${e.readable()}")
                // The token passed is the token of the client the failed call used, not of
                // whatever is bound now.
                if (e.isUnauthorized()) onUnauthorized(machineId, api.token)
                else if (!quiet) _message.value = e.readable()
            }
        }
    }
}
