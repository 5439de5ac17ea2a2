/*
 * Redeems a pairing link over pairingHttp and records the result. It chooses the machine to
 * update, stores the new token, then removes stale secrets. Next it clears the machine's route
 * status, and finally saves and selects the machine.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.Machine
import com.renralio.mob.data.PairLink
import com.renralio.mob.data.SecretStore
import com.renralio.mob.data.pair
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Redeem a link and save the machine. [existing] is the machine being re-paired;
 *  otherwise a machine with the same server id is reused, or a new one is added. */

 suspend fun AppState.pairAndSave(link: PairLink, deviceName: String, existing: Machine?) {
    val pair = pair(link, deviceName, pairingHttp)
    // If the machine being re-paired is no longer in _machines, the lookup falls through to a
    // match by server id.
    val target = existing?.let { e -> _machines.value.find { m -> m.id == e.id } }
        ?: _machines.value.find { m -> m.serverId == pair.serverId }
        ?: Machine(newMachineId(), link.origin.toHttpUrl().host, link.origin)
    val (paired, address, stale) = target.pairing(
        link.origin, pair.serverId, pair.clientId
    ) { newMachineId() }
    // The token is stored before the machine is saved. A failed store throws rather
    // than saving a machine with nothing to authenticate with.
    if (!secrets.set(SecretStore.token(address.id), pair.token)) {
        error("Could not store the device token on this phone")
    }
    // The token just written is never deleted, even if its id appears among the stale ids.
    stale.filter { id -> id != SecretStore.token(address.id) }.forEach { id -> secrets.delete(id) }
    Log.add("${paired.name}: paired with ${link.origin}")
    // Forget what was known about this machine's route.
    _routeUp.value = _routeUp.value - paired.id
    saveMachine(paired)
    selectMachine(paired.id)
}
