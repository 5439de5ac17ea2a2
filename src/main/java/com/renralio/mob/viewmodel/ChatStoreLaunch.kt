/*
 * Runs the block, rethrowing cancellation and reporting other exceptions through fail only if the
 * generation is unchanged, so stale work fails silently.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.ApiClient
import java.util.concurrent.CancellationException

internal suspend inline fun ChatStore.launchGuarded(
    client: ApiClient,
    gen: Int,
    block: suspend (ApiClient, Int) -> Unit,
) {
    try {
        block(client, gen)
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        if (gen == generation) fail(e)
    }
}
