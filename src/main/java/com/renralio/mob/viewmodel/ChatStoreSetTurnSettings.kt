/*
 * Patches a session's model and effort, applying the returned session only while generation still
 * equals gen; request errors propagate to the caller.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.PatchSessionRequest
import com.renralio.mob.data.Session

internal suspend fun ChatStore.runSetTurnSettings(
    id: String,
    model: String?,
    effort: String?,
    client: ApiClient,
    gen: Int,
) {
    val updated: Session = client.api.patchSession(id, PatchSessionRequest(model = model, effort = effort))
    if (gen == generation) applySession(updated)
}
