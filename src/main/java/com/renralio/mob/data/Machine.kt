/*
 * Models one machine as a list of addresses plus a route id. Every derived property resolves
 * through the route address, falling back to the first address. pairing merges a fresh pairing and
 * returns the new copy, the touched address and any token keys to discard. Nothing mutates in
 * place, so callers must keep the returned Machine.
 */
package com.renralio.mob.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** One of the user's MobD instances. A machine carries one or more addresses over which the same
 *  MobD is reachable. `route` names the address the next call goes to. `serverId` is the host
 *  that vouched for this machine; a different one on re-pairing drops the old addresses.
 *  `liveQuality` / `liveWebSocket` are carried along unchanged. */
data class Machine(
    val id: String,
    val name: String,
    val addresses: List<MachineAddress>,
    val route: String? = null,
    val serverId: String? = null,
    val liveQuality: String? = null,
    val liveWebSocket: Boolean? = null,
) {
    /** A machine with a single address under the machine's own id. */
    constructor(
        id: String,
        name: String,
        mobdUrl: String,
    ) : this(
        id = id,
        name = name,
        addresses = listOf(MachineAddress(id = id, url = mobdUrl)),
    )

    /** The address the next call goes to: the named route, else the first address. */
    val address: MachineAddress? get() = addresses.find { it.id == route } ?: addresses.firstOrNull()

    /** The route address's URL, or "" when there is no address. */
    val mobdUrl: String get() = address?.url ?: ""

    /**
     * Null both when the machine has no address and when the route address was never given a
     * client id.
     */
    val clientId: String? get() = address?.clientId

    /** The route address's pairing state; true when the machine has no address.
     *  Null while the route address has no verdict yet. */
    val needsPairing: Boolean?
        get() = when {
            // A null verdict on the route address passes through as null, not true.
            address != null -> address?.needsPairing
            else -> true
        }

    /** The secret-store key for the route address's bearer token. */
    val tokenKey get() = SecretStore.token(address?.id ?: id)

    /**
     * Only the route address, matched by id, gets the new value; with no address the machine comes
     * back unchanged.
     */
    fun withNeedsPairing(on: Boolean?): Machine =
        address?.let { a ->
            copy(addresses = addresses.map { if (it.id == a.id) it.copy(needsPairing = on) else it })
        } ?: this

    /** How an address is labelled in the routes list: its own label, else its kind, numbered
     *  when a machine repeats a kind. */
    fun label(a: MachineAddress): String {
        if (!a.label.isNullOrBlank()) return a.label.trim()
        val sameKind = addresses.filter { it.kind == a.kind && it.label.isNullOrBlank() }
        // Position among unlabelled addresses of the same kind; with three such addresses they
        // read as the bare title, then title 2, then title 3.
        val i = sameKind.indexOfFirst { it.id == a.id }
        return if (sameKind.size > 1 && i > 0) "${a.kind.title} ${i + 1}" else a.kind.title
    }

    companion object {
        /** The host of a URL, or the URL itself when it doesn't parse. */
        fun host(url: String): String = url.toHttpUrlOrNull()?.host ?: url
    }

    /** Merges a fresh pairing into this machine: one address record per origin, reusing its id
     *  when re-pairing the same origin. `needsPairing` clears and the route switches to it;
     *  the token keys of addresses dropped by a host change are returned. */
    fun pairing(
        origin: String,
        serverId: String,
        clientId: String,
        newId: () -> String,
    ): Triple<Machine, MachineAddress, List<String>> {
        // A null stored serverId also counts as a change, so a first pairing starts from an empty
        // list.
        val hostChanged = this.serverId != serverId
        val base = if (hostChanged) {
            // Every old address is dropped and its token key handed back so the caller can remove
            // it.
            emptyList<MachineAddress>() to addresses.map { SecretStore.token(it.id) }
        } else {
            addresses to emptyList()
        }
        val addrs = base.first
        val i = addrs.indexOfFirst { sameOrigin(it.url, origin) }
        // A new record reuses the machine's own id when the list is empty, the same id tokenKey
        // falls back to; otherwise newId is called.
        val addr = (if (i >= 0) addrs[i] else MachineAddress(id = if (addrs.isEmpty()) id else newId(), url = origin))
            .copy(url = origin, clientId = clientId, needsPairing = null)
        // Re-pairing a known origin replaces its record in place and keeps the order; a new origin
        // is appended.
        val next = if (i >= 0) addrs.toMutableList().also { it[i] = addr } else addrs + addr
        return Triple(copy(addresses = next, route = addr.id, serverId = serverId), addr, base.second)
    }
}
