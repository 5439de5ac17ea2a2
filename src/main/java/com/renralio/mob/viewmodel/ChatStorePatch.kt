/*
 * Patches a session and refreshes the session list, then reloads the open detail only when it is
 * the patched session.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.PatchSessionRequest
import com.renralio.mob.data.Session

internal suspend fun ChatStore.patch(
    client: ApiClient,
    s: Session,
    body: PatchSessionRequest,
) {
    client.api.patchSession(s.id, body)
    loadSessions()
    if (s.id == _currentId.value) reload()
}
