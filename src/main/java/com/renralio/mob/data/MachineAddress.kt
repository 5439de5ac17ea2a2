/*
 * A single reachable address record; kind is recomputed from url on every read by AddressKind.of.
 */
package com.renralio.mob.data

/** One way to reach a machine: its URL, this phone's client id there, and whether this
 *  address still needs pairing. */
data class MachineAddress(
    val id: String,
    val url: String,
    val clientId: String? = null,
    /** Null on addresses that had no verdict yet. */
    val needsPairing: Boolean? = null,
    val label: String? = null,
) {
    val kind: AddressKind get() = AddressKind.of(url)
}
