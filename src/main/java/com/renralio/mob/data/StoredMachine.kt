/*
 * Holds a stored machine record in which every field is nullable, so any of them may be missing.
 */
package com.renralio.mob.data

internal data class StoredMachine(
    val id: String?,
    val name: String?,
    val addresses: List<MachineAddress>?,
    val route: String?,
    val mobdUrl: String?,
    val serverId: String?,
    val clientId: String?,
    val needsPairing: Boolean?,
    val liveQuality: String?,
    val liveWebSocket: Boolean?,
)
