/*
 * Fetches a session's collab requests, treating null as empty, and stores them only while the
 * generation and current id still match.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.CollabRequest

internal suspend fun ChatStore.loadCollab(
    id: String,
    client: ApiClient,
    gen: Int,
) {
    val collab = client.api.getCollab(id).requests ?: emptyList<CollabRequest>()
    if (gen == generation && _currentId.value == id) _collab.value = collab
}
