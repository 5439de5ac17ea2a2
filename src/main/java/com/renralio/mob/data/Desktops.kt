/*
 * Turns server desktop data into the values the app shows. A map of desktops keyed by conversation
 * is updated by lifecycle events and can be listed largest-memory first. Other helpers turn wire
 * codes, host memory and disk levels, and byte counts into plain text. Server error bodies are
 * read leniently into ApiError. Stream events are decoded by type into DesktopEvent, and malformed
 * or unknown input becomes null rather than throwing.
 */
package com.renralio.mob.data

import com.google.gson.JsonParser

const val CLOSE_DESKTOP_WARNING = "The running turn will be stopped and open windows closed. Files and browser logins are kept."
const val DESKTOP_ASLEEP = "Asleep"
const val DESKTOP_CLOSES = "Its desktop closes; open windows are lost."
const val NO_DESKTOP = "No desktop yet \u2014 it starts with the conversation's first turn"
const val SEEDED = "New conversations start with this conversation's browser logins."
/**
 * Feature name passed to supports; a null Health always reads as no desktops.
 */
const val SESSION_DESKTOPS = "sessionDesktops"

/** Whether this server runs conversation desktops at all. */
val Health?.sessionDesktops get() = this != null && supports(SESSION_DESKTOPS)

/** Apply one lifecycle event to the desktops list, keyed by conversation. */
fun Map<String, DesktopInfo>.withDesktop(event: DesktopInfo): Map<String, DesktopInfo> =
    if (event.state == "closed") minus(event.sessionId) else plus(event.sessionId to event)

/** Biggest consumers first. */
fun Map<String, DesktopInfo>.byMemory(): List<DesktopInfo> = values.sortedByDescending { it.memoryBytes ?: 0L }

/** Wire `reason` code → the plain sentence for the holding frame
 *  (slots/desktops/memory/disk/desktopStarting); unknown reasons hide rather than show raw code. */
fun queueReasonText(reason: String?): String? = when (reason) {
    "slots" -> "Waiting for a free slot"
    "desktops" -> "Waiting: the desktop limit is reached"
    "desktopStarting" -> "Starting the desktop"
    "memory" -> "Waiting: the office computer is low on memory"
    "disk" -> "Waiting: the office computer is low on disk space"
    else -> null
}

/** The host-resource banner, from the server's warning-level memory/disk readings
 *  (absent or "ok" means no pressure). Null when nothing should show. */
fun resourceWarning(memory: MemoryInfo?, disk: DiskInfo?): ResourceWarning? {
    // Anything other than a missing reading or "ok" counts as pressure, so an unexpected level
    // still shows the banner, just without the critical sentence.
    val memLevel = memory?.level?.takeIf { it != "ok" }
    val diskLevel = disk?.level?.takeIf { it != "ok" }
    if (memLevel == null && diskLevel == null) return null
    // The memory sentence always comes before the disk one. The first ResourceWarning argument
    // joins both levels: memory "critical" with no disk reading gives "critical/ok".
    return buildList {
        if (memLevel != null) add(
            "The office computer is low on memory. Close desktops or delete conversations you no longer need." +
                if (memLevel == "critical") " New conversations wait until memory is freed." else ""
        )
        if (diskLevel != null) add(
            "The office computer is low on disk space. Close desktops or delete conversations you no longer need." +
                if (diskLevel == "critical") " New conversations wait until disk space is freed." else ""
        )
    }.let { ResourceWarning("${memLevel ?: "ok"}/${diskLevel ?: "ok"}", it) }
}

/** Human-sized byte count for the desktop rows ("330 MB", "6.0 GB"). */
fun bytes(n: Long?): String {
    // A null count shows as "0 KB".
    val v = n ?: 0L
    return when {
        // 1 shl 30 is 1,073,741,824, so 6,442,450,944 bytes gives "6.0 GB", shown with one
        // decimal.
        v >= 1L shl 30 -> "%.1f GB".format(v / (1L shl 30).toDouble())
        // MB and KB values are truncated by shifting: 346,030,080 shr 20 is 330, giving "330 MB".
        // Anything under 1024 bytes reads "0 KB".
        v >= 1L shl 20 -> "${v shr 20} MB"
        else -> "${v shr 10} KB"
    }
}

/** The server's `{error, code}` body, read out of an error response. */
fun apiError(body: String?, status: Int): ApiError {
    // A null, empty or non-object body leaves json null instead of throwing, so both fields below
    // fall back.
    val json = runCatching { JsonParser().parse(body ?: "").asJsonObject }.getOrNull()
    // Only a present, primitive, non-blank value counts. Arrays, objects, JSON null and blank
    // strings all give null.
    fun String.str(): String? = runCatching {
        json?.get(this)?.takeIf { it.isJsonPrimitive }?.asString
    }.getOrNull()?.takeIf { it.isNotBlank() }
    // With no usable error text, the message falls back to the status: 503 gives "HTTP 503".
    return ApiError(code = "code".str(), message = "error".str() ?: "HTTP $status")
}

/** Human text for a seed error's `code`. */
fun seedErrorText(e: ApiError): String = when (e.code) {
    "browser_running" -> "Close the browser in this conversation first"
    else -> e.message
}

/** Decode one wire event (see [DesktopEvent]). */
fun parseDesktopEvent(type: String, data: String): DesktopEvent? = runCatching {
    // Any parse failure, including malformed JSON, ends in null through runCatching. Desktop
    // events without a sessionId are dropped because apply keys the map by it, and unknown types
    // are ignored.
    when (type) {
        "desktop" -> ApiClient.gson.fromJson(data, DesktopInfo::class.java)?.takeIf { it.sessionId != null }
            ?.let(DesktopEvent::Desktop)
        "memory" -> ApiClient.gson.fromJson(data, MemoryInfo::class.java)?.let(DesktopEvent::Memory)
        "disk" -> ApiClient.gson.fromJson(data, DiskInfo::class.java)?.let(DesktopEvent::Disk)
        else -> null
    }
}.getOrNull()
