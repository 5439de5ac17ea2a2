/*
 * Asks the server to cancel a task and reloads only if the call succeeds.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.Task
import com.renralio.mob.data.orThrow

/** Ask the server to stop the running turn. */
internal suspend fun ChatStore.cancelTaskCall(client: ApiClient, task: Task) {
    try {
        client.api.cancelTask(task.id).orThrow()
    } catch (e: Exception) {
        // Clears the cancelling flag before rethrowing, so the failure still reaches the caller.
        _cancelling.value = false
        throw e
    }
    reload()
}
