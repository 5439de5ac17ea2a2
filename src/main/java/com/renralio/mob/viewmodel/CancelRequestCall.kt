/*
 * Cancels a collaboration request on the server, then refreshes collaboration state.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.CollabRequest
import com.renralio.mob.data.orThrow

/** Cancel a request, optionally also stopping the turn it started. */
internal suspend fun ChatStore.cancelRequestCall(
    client: ApiClient,
    request: CollabRequest,
    stopTurn: Boolean,
) {
    // A false stopTurn is sent as null, not false, and a failed call throws before loadCollab
    // runs.
    client.api.cancelRequest(request.id, stopTurn.takeIf { it }).orThrow()
    loadCollab()
}
