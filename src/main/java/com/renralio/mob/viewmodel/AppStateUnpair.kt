/*
 * Asks each target address, one at a time, to remove this phone's pairing and logs each outcome.
 * It then sets one warning that names every host where removal did not succeed.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.Machine
import com.renralio.mob.data.UnpairResult
import com.renralio.mob.data.unpair
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Best-effort removal of this phone's pairing at each target address. Addresses that
 *  could not remove it are listed in `_unpairWarning`. */

 suspend fun AppState.unpairAddresses(targets: List<Pair<String, String>>, machine: Machine) {
    val failedAddresses = mutableListOf<Pair<String, String>>()
    // Each target is tried in turn, and a failure does not stop the remaining ones.
    targets.forEach { (url, token) ->
        when (unpair(url, token, pairingHttp)) {
            UnpairResult.Removed ->
                Log.add("${machine.name}: removed this phone's pairing at $url")
            // Unsupported and Failed are both recorded as failures; only Removed keeps an address
            // out of the warning.
            UnpairResult.Unsupported -> {
                Log.error("${machine.name}: $url cannot remove pairings (mobd too old)")
                failedAddresses += url to token
            }
            UnpairResult.Failed -> {
                Log.error("${machine.name}: could not reach $url to remove this phone's pairing")
                failedAddresses += url to token
            }
        }
    }
    // Show hosts, falling back to the raw address when it does not parse.
    val hosts = failedAddresses.map { (url, _) ->
        runCatching { url.toHttpUrl().host }.getOrDefault(url)
    }
    // When every removal succeeds, _unpairWarning keeps its previous value and is not cleared.
    if (hosts.isNotEmpty()) {
        _unpairWarning.value =
            "Removed from this phone, but ${hosts.joinToString()} still lists it." +
                " Remove it there with mobd clients delete," +
                " or from Mob on that computer."
    }
}
