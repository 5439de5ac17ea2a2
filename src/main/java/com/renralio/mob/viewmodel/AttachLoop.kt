/*
 * Keeps polling the session list until the scope ends or the store's generation changes.
 */
package com.renralio.mob.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun ChatStore.attachLoop(scope: CoroutineScope, gen: Int) {
    while (scope.isActive && gen == generation) {
        loadSessions()
        // Waits 60 seconds between polls when live, otherwise 10.
        delay(if (live) 60_000L else 10_000L)
    }
}
