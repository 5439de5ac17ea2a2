/*
 * Sends a handle change for a session, then refreshes the session list and reloads the open chat
 * if it was that session; failures reach done as readable text.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.PatchSessionRequest
import com.renralio.mob.data.Session
import com.renralio.mob.data.readable
import java.util.concurrent.CancellationException

internal suspend fun ChatStore.runSetHandle(
    client: ApiClient,
    session: Session,
    handle: String,
    take: Boolean,
    gen: Int,
    done: (String?) -> Unit,
) {
    val err = try {
        client.api.patchSession(
            session.id,
            PatchSessionRequest(handle = handle, takeHandle = if (take) true else null),
        )
        null
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being reported as an error.
        throw e
    } catch (e: Exception) {
        e.readable()
    }
    // A changed generation marks this result stale, so done is never called.
    if (gen != generation) return
    if (err != null) {
        done(err)
        return
    }
    loadSessions()
    if (session.id == _currentId.value) reload()
    done(null)
}
