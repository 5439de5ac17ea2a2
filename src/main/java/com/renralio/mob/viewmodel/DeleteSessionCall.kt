/*
 * Deletes a session on the server, then updates local state to match.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.Session
import com.renralio.mob.data.orThrow

/** Delete a session, drop it locally, then reload the list from the server. */
internal suspend fun ChatStore.deleteSessionCall(client: ApiClient, session: Session) {
    client.api.deleteSession(session.id).orThrow()
    // Dropping it locally hides it before the reload finishes, and a server error skips both
    // steps.
    removeSession(session.id)
    loadSessions()
}
