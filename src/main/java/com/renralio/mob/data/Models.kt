/*
 * Small data-layer helpers: label text for default options, display names for readiness checks,
 * and an origin comparison that runs both URLs through ApiClient.normalize. decodeMachines reads
 * the stored machine list with Gson and turns older single-address entries into the address-list
 * form.
 */
package com.renralio.mob.data

import com.google.gson.reflect.TypeToken

/**
 * The label of a default option: "Default (<value>)" when the value is known,
 * otherwise "Default <what>".
 */
fun defaultLabel(what: String, value: String?): String =
  if (value.isNullOrEmpty()) "Default $what" else "Default ($value)"

/** Display labels for the readiness check keys. */
private val CHECK_LABELS = mapOf(
  "accessibility" to "Accessibility",
  "screenRecording" to "Screen Recording",
  "actuation" to "Desktop control",
  "codex" to "Codex",
  "claude" to "Claude Code",
  "pi" to "Pi",
  "opencode" to "OpenCode",
  "dsh" to "DeepSeek Harness"
)

/** Two URLs name the same daemon when scheme, host and port all match — paths don't count. */
fun sameOrigin(a: String, b: String): Boolean {
  // Both sides are normalized the same way, so only scheme, host and port decide the result.
  val x = ApiClient.normalize(a)
  val y = ApiClient.normalize(b)
  return x.scheme == y.scheme && x.host == y.host && x.port == y.port
}

/**
 * Decode the stored machines. An entry without addresses gets a single address
 * built from its older mobdUrl/clientId/needsPairing fields. Input that can't be
 * decoded returns null.
 */
fun decodeMachines(json: String): List<Machine>? = runCatching {
  val gson = ApiClient.gson
  // The anonymous TypeToken subclass keeps the generic List<StoredMachine> type, which Gson needs
  // to build StoredMachine elements.
  val list: List<StoredMachine> = gson.fromJson(json, object : TypeToken<List<StoredMachine>>() {}.type)
  // A single entry without an id throws inside map, and runCatching then returns null for the
  // whole list, not only for that entry.
  list.map { s ->
    val id = s.id!!
    // A null or empty addresses list becomes one address built from the legacy fields and keyed by
    // the machine id.
    Machine(
      id = id,
      name = s.name.orEmpty(),
      addresses = s.addresses?.takeIf { it.isNotEmpty() }
        ?: listOf(MachineAddress(id, s.mobdUrl.orEmpty(), s.clientId, s.needsPairing)),
      route = s.route,
      serverId = s.serverId,
      liveQuality = s.liveQuality,
      liveWebSocket = s.liveWebSocket,
    )
  }
}.getOrNull()
