/*
 * Builds and reads the JSON exchanged with the office computer's live desktop: outgoing control
 * messages, the open request and its answer, ICE server lists and incoming control notices.
 * Decoding is tolerant, so malformed input yields null, an empty list or zero fields and never
 * throws. Keys and pointer bits are mapped to the names the page takes, and a peer address is
 * classified by network. readStats turns successive WebRTC stats reports into rates; each call's
 * sample must be passed back as `prev` on the next call, and the result feeds readoutText and
 * signalBars.
 */
package com.renralio.mob.stream

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renralio.mob.data.apiError
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/** Upper bound on the length of typed text. */
const val MAX_TEXT = 4096

/**
 * openFailure returns this when an open without a session gets a plain 404 or 405.
 */
const val UPDATE_MOBD = "Update mobd on the office computer to use the live desktop"

/**
 * One shared Gson serializes every outgoing message, each a map whose "t" key names its kind.
 */
private val gson = Gson()

/** Round `px` up to a multiple of 64, kept within 64..8192. */
fun devicePixels(px: Int): Int = ceil(px / 64.0).toInt().times(64).coerceIn(64, 8192)

/**
 * Map a pixel coordinate to its normalized [0,1] position over the image —
 * at the pixel's **center** (`(p + 0.5) / size`).
 *
 * The center, not the edge, keeps a tap and the frame it was shown on
 * measuring the same pixel: scaled back up, (p + 0.5) falls inside cell
 * [p, p + 1) and rounds to the same pixel, where a left-edge mapping would
 * land on the boundary between cells p−1 and p. A size of 1 or less maps to 0.
 */
fun normalize(x: Int, y: Int, w: Int, h: Int): Pair<Double, Double> {
    // Example: in a 100-wide image, pixel 0 maps to 0.005 and pixel 99 to 0.995. The clamp only
    // matters for positions outside 0 until size, so -1 maps to 0.0.
    fun axis(pos: Int, size: Int) =
        if (size <= 1) 0.0 else ((pos + 0.5) / size).coerceIn(0.0, 1.0)
    return axis(x, w) to axis(y, h)
}

/** Round to 4 places — plenty for a normalized coordinate, keeps the wire tight. */
private fun round(v: Double) = (v * 10_000).roundToInt() / 10_000.0

/**
 * Coordinates pass through round, so 0.123456 is sent as 0.1235.
 */
fun moveMessage(x: Double, y: Double) = gson.toJson(
    mapOf("t" to "move", "x" to round(x), "y" to round(y)),
)

/**
 * Coordinates are rounded the same way as in moveMessage, and `down` separates a press from a
 * release.
 */
fun buttonMessage(x: Double, y: Double, button: String, down: Boolean) = gson.toJson(
    mapOf(
        "t" to "button", "x" to round(x), "y" to round(y),
        "button" to button, "down" to down,
    ),
)

fun keyMessage(code: String, down: Boolean) = gson.toJson(
    mapOf("t" to "key", "code" to code, "down" to down),
)

fun textMessage(text: String) = gson.toJson(mapOf("t" to "text", "text" to text))

/** One scroll gesture at (x, y), its delta rounded to whole pixels. */
fun scrollMessage(x: Double, y: Double, dx: Double, dy: Double) = gson.toJson(
    mapOf(
        "t" to "scroll", "x" to round(x), "y" to round(y),
        "dx" to dx.roundToInt(), "dy" to dy.roundToInt(),
    ),
)

/** Ask the compositor for a fresh keyframe. */
fun keyframeMessage() = gson.toJson(mapOf("t" to "keyframe"))

/** The largest capture size the viewer shows — the page sizes its capture to match. */
fun resizeMessage(maxWidth: Int, maxHeight: Int) = gson.toJson(
    mapOf("t" to "resize", "maxWidth" to maxWidth, "maxHeight" to maxHeight),
)

/**
 * The X11 keysym of an editing, navigation or modifier key → the
 * `KeyboardEvent.code` the control channel carries, or null.
 */
fun keyCode(keysym: Int): String? = when (keysym) {
    // Only these thirteen keysyms map to a code. Any other keysym returns null, including every
    // printable character, which shortcutCode maps by character instead.
    LiveKeys.XK_BACKSPACE -> "Backspace"
    LiveKeys.XK_TAB -> "Tab"
    LiveKeys.XK_RETURN -> "Enter"
    LiveKeys.XK_ESCAPE -> "Escape"
    LiveKeys.XK_LEFT -> "ArrowLeft"
    LiveKeys.XK_UP -> "ArrowUp"
    LiveKeys.XK_RIGHT -> "ArrowRight"
    LiveKeys.XK_DOWN -> "ArrowDown"
    LiveKeys.XK_DELETE -> "Delete"
    LiveKeys.XK_SHIFT_L -> "ShiftLeft"
    LiveKeys.XK_CONTROL_L -> "ControlLeft"
    LiveKeys.XK_ALT_L -> "AltLeft"
    LiveKeys.XK_META_L -> "MetaLeft"
    else -> null
}

/** A printable key's `KeyboardEvent.code` — the US-ANSI names the page types. */
fun shortcutCode(c: Char): String? {
    // Lowercasing first lets 'A' and 'a' both give "KeyA". Shifted symbols such as '!' are not
    // folded to their base key, so they return null.
    val k = c.lowercaseChar()
    // Example: 'q' gives "KeyQ" and '7' gives "Digit7".
    return when (k) {
        in 'a'..'z' -> "Key${k.uppercaseChar()}"
        in '0'..'9' -> "Digit$k"
        ' ' -> "Space"
        else -> when (k) {
            '-' -> "Minus"
            '=' -> "Equal"
            '[' -> "BracketLeft"
            ']' -> "BracketRight"
            ';' -> "Semicolon"
            '\'' -> "Quote"
            ',' -> "Comma"
            '.' -> "Period"
            '/' -> "Slash"
            '\\' -> "Backslash"
            '`' -> "Backquote"
            '\n' -> "Enter"
            else -> null
        }
    }
}

// Pointer button bits 1 / 2 / 4 → the button names the page takes.
fun buttonName(bit: Int) = when (bit) {
    // Only a single bit maps to a name, so a combined mask such as 3 returns null.
    LiveKeys.BUTTON_LEFT -> "left"
    2 -> "middle"
    LiveKeys.BUTTON_RIGHT -> "right"
    else -> null
}

/** Decode one control message from the compositor, or null when it isn't one. */
fun parseControl(text: String): Control? {
    // Malformed text, or valid JSON that isn't an object (for example an array), returns null
    // instead of throwing.
    val o = runCatching { JsonParser().parse(text).asJsonObject }.getOrNull() ?: return null
    // A missing or non-string "t" reads as "" and falls through to null, as an unknown kind does.
    // Missing fields inside a known kind read as 0.0 or "", so a cursor message without "x" gives
    // x = 0.0.
    return when (o.str("t")) {
        "cursor" -> Control.Cursor(o.num("x"), o.num("y"))
        "audio" -> Control.Audio(o.str("state"), o.str("message"))
        "ended" -> Control.Ended(o.str("message").ifBlank { "The office computer ended the live view" })
        "error" -> Control.Error(o.str("about"), o.str("message"))
        "stats" -> Control.Stats(
            kbps = o.num("kbps").toInt(),
            width = o.num("width").toInt(),
            height = o.num("height").toInt(),
            fps = o.num("fps").toInt(),
            loss = o.num("loss"),
            rttMs = o.num("rttMs").toInt(),
        )
        else -> null
    }
}

/**
 * Only numeric primitives count. A numeric string such as "12", a JSON null or a missing key all
 * read as 0.0.
 */
private fun JsonObject.num(key: String) =
    runCatching { get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble }
        .getOrNull() ?: 0.0

/**
 * Any primitive reads as text, so the number 5 becomes "5". Objects, arrays, JSON null and missing
 * keys read as "".
 */
private fun JsonObject.str(key: String) =
    runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asString }.getOrNull().orEmpty()

/**
 * Parse the open answer, or null when it isn't usable (no session id).
 *
 * Each other field falls back on its own when missing or malformed: a blank
 * `answer` reads as null, a missing size as 0.
 */
fun parseAnswer(body: String): StreamAnswer? {
    val o = runCatching { JsonParser().parse(body).asJsonObject }.getOrNull() ?: return null
    // The session must be a non-blank string. A JSON null or an object here throws inside
    // runCatching, so the whole parse returns null.
    val sessionId = runCatching { o.get("session")?.asString }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
    val answer = runCatching { o.get("answer")?.asString }.getOrNull()?.takeIf { it.isNotBlank() }
    // Gson's own conversion is used here, so "width": "800" still gives 800. A non-numeric string
    // throws, is caught, and falls back to 0.
    val width = runCatching { o.get("width")?.asInt }.getOrNull() ?: 0
    val height = runCatching { o.get("height")?.asInt }.getOrNull() ?: 0
    // getAsJsonObject casts, so a non-object "audio" value throws and leaves both the audio state
    // and the reason null.
    val audioObj = runCatching { o.getAsJsonObject("audio") }.getOrNull()
    val audioState = runCatching { audioObj?.get("status")?.asString }.getOrNull()
    val audioReason = runCatching { audioObj?.get("reason")?.asString }.getOrNull()
    return StreamAnswer(sessionId, answer, width, height, audioState, audioReason)
}

/** A page's `{ "error": "…" }`, or `HTTP nnn` if there isn't one to show. */
fun errorText(body: String, code: Int) =
    runCatching { JsonParser().parse(body).asJsonObject.get("error").asString }
        .getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP $code"

/**
 * `{ "iceServers": [{urls, username?, credential?}] }` → entries. A malformed
 * body yields none; a malformed entry, or one without urls, is dropped without
 * losing the other servers.
 */
fun parseIce(body: String): List<IceServerSpec> {
    // A body without "iceServers", or with a non-array value there, gives an empty list.
    val servers = runCatching {
        JsonParser().parse(body).asJsonObject.getAsJsonArray("iceServers")
    }.getOrNull() ?: return emptyList()
    return servers.mapNotNull { element ->
        runCatching {
            val o = element.asJsonObject
            // When "urls" is missing, or is a single string rather than an array, the entry throws
            // and the surrounding runCatching drops it. Blank urls are filtered out before the
            // emptiness check.
            val urls = o.getAsJsonArray("urls").map { it.asString }.filter(String::isNotBlank)
            // A non-primitive username or credential reads as absent and does not drop the entry.
            val username = o.get("username")?.takeIf { it.isJsonPrimitive }?.asString
            val credential = o.get("credential")?.takeIf { it.isJsonPrimitive }?.asString
            if (urls.isEmpty()) null else IceServerSpec(urls, username, credential)
        }.getOrNull()
    }
}

/** Turn desktop audio on or off. */
fun audioMessage(on: Boolean) = gson.toJson(mapOf("t" to "audio", "on" to on))

/**
 * The body that opens a live stream. `sessionId` is sent only when given, and
 * `audio` only when true.
 */
fun openRequest(
    offer: String,
    maxWidth: Int,
    maxHeight: Int,
    quality: LiveQuality,
    sessionId: String? = null,
    audio: Boolean = false,
): String = gson.toJson(
    mapOf("offer" to offer, "maxWidth" to maxWidth, "maxHeight" to maxHeight, "quality" to quality.wire)
        + (sessionId?.let { mapOf("sessionId" to it) } ?: emptyMap<String, Any>())
        + (if (audio) mapOf("audio" to true) else emptyMap<String, Any>()),
)

/**
 * Why an open failed, as the user reads it.
 *
 *  - the typed `no_desktop` code reads "no desktop yet";
 *  - any other typed code shows its own message;
 *  - a plain 404/405 from an open without a session (`perSession == false`)
 *    reads "Update mobd";
 *  - anything else is the page's error text.
 */
fun openFailure(code: Int, body: String, perSession: Boolean): String? {
    // apiError reads its code and message from this same body, and its result decides the first
    // two branches.
    val error = apiError(body, code)
    return when {
        error.code == "no_desktop" -> "No desktop yet — it starts with the conversation's first turn"
        // Any other typed code shows its own message even on a 404, so the update hint appears
        // only for untyped bodies.
        error.code != null -> error.message
        // An office server without this route needs updating.
        !perSession && (code == 404 || code == 405) -> UPDATE_MOBD
        else -> errorText(body, code)
    }
}

/**
 * The order of checks decides the class: relayed wins, then the tailnet ranges, then private,
 * loopback and link-local as LAN, and anything else is Internet.
 */
fun networkOf(address: String, relayed: Boolean = false): Network = when {
    relayed -> Network.Relay
    else -> {
        // Lowercasing lets "FE80::1" match the prefixes below. Trimming brackets lets a bracketed
        // IPv6 literal match too.
        val a = address.lowercase(Locale.ROOT).trim('[', ']')
        // 100.64.0.0/10 is where tailscale lives.
        val tailnet = Regex("""^(\d+)\.(\d+)\.\d+\.\d+$""").find(a)?.let { m ->
            m.groupValues[1].toInt() == 100 && m.groupValues[2].toInt() in 64..127
        } ?: a.startsWith("fd7a:115c:a1e0:") // its IPv6 prefix
        when {
            // This is checked before the private ranges because the tailnet IPv6 prefix starts
            // with "fd" and would otherwise read as LAN.
            tailnet -> Network.Tailscale
            // Private ranges, loopback, and link-local.
            Regex("""^(fe8|fe9|fea|feb|fc|fd)""").containsMatchIn(a) || a == "::1" ||
                Regex("""^(\d+)\.(\d+)\.\d+\.\d+$""").find(a)?.let { m ->
                    val p = m.groupValues[1].toInt()
                    val s = m.groupValues[2].toInt()
                    p == 10 || p == 127 || (p == 172 && s in 16..31) ||
                        (p == 192 && s == 168) || (p == 169 && s == 254)
                } == true -> Network.LAN
            else -> Network.Internet
        }
    }
}

/** Every candidate's address in the SDP, keyed by `protocol:port`. */
fun candidateAddresses(sdp: String): Map<String, String> {
    // A later line with the same protocol and port overwrites an earlier one, so the last
    // candidate wins.
    val out = mutableMapOf<String, String>()
    Regex("""(?m)^a=candidate:\S+ \d+ (\S+) \d+ (\S+) (\d+) typ""").findAll(sdp).forEach {
        out["${it.groupValues[1].lowercase(Locale.ROOT)}:${it.groupValues[3]}"] = it.groupValues[2]
    }
    return out
}

/**
 * Anything that isn't a Number, including a numeric string or null, reads as null, so each caller
 * picks its own fallback.
 */
private fun Any?.num() = (this as? Number)?.toDouble()

/**
 * Digest one report into this sample and the readout measured against `prev`.
 *
 * Tolerant throughout: a browser that reports a smaller set, or a field it names
 * differently, costs a meter rather than the session.
 */
fun readStats(
    report: List<StatEntry>,
    prev: StatsSample?,
    nowMs: Long,
    remoteAddresses: Map<String, String> = emptyMap(),
): Pair<StatsSample, Readout?> {
    val byId = report.associateBy { it.id }
    // This is the first inbound video RTP entry, with the kind read from either "kind" or
    // "mediaType".
    val video = report.firstOrNull {
        it.type == "inbound-rtp" && (it.members["kind"] ?: it.members["mediaType"]) == "video"
    }
    // Without a video entry both counters are 0.0.
    val bytes = video?.members?.get("bytesReceived").num() ?: 0.0
    val frames = video?.members?.get("framesDecoded").num() ?: 0.0
    val sample = StatsSample(nowMs, bytes, frames)

    // On the first call there is no prev, so dt is 0 and both rates are 0.
    val dt = if (prev != null) (nowMs - prev.atMs) / 1000.0 else 0.0
    // Example: 250,000 more bytes over 2.0 s gives (250000 / 1000) / 2 = 125. A counter that drops
    // clamps to 0. prev!! holds because dt > 0 only when prev was given.
    val kbps = if (dt > 0) (((sample.bytes - prev!!.bytes) / 1000.0) / dt).roundToInt().coerceAtLeast(0) else 0
    // Example: 60 more decoded frames over 2.0 s gives 30.
    val fps = if (dt > 0) ((sample.frames - prev!!.frames) / dt).roundToInt().coerceAtLeast(0) else 0

    var readout = Readout(kbps, fps)

    // The transport's selected pair id is preferred. Failing that, a candidate-pair flagged
    // selected, or nominated and succeeded, stands in.
    val transport = report.firstOrNull { it.type == "transport" && it.members["selectedCandidatePairId"] != null }
    val pair = transport?.members?.get("selectedCandidatePairId")?.toString()?.let { byId[it] }
        ?: report.firstOrNull {
            it.type == "candidate-pair" &&
                (it.members["selected"] == true || (it.members["nominated"] == true && it.members["state"] == "succeeded"))
        }
    if (pair != null) {
        // A missing id turns into the string "null", which matches no entry, so remote or local is
        // left null.
        val remote = byId[pair.members["remoteCandidateId"].toString()]
        val local = byId[pair.members["localCandidateId"].toString()]
        // The remote address is named `address` or `ip`; without either, the
        // SDP's candidate line keyed by protocol and port is what knows it.
        val address = remote?.members?.get("address") ?: remote?.members?.get("ip")
        // Example: a remote with protocol "UDP", port 50000 and no address looks up "udp:50000". A
        // missing protocol defaults to udp, and a missing port gives "udp:null", which finds
        // nothing.
        val endpoint = (address?.toString()
            ?: remoteAddresses["${(remote?.members?.get("protocol") ?: "udp").toString().lowercase(Locale.ROOT)}:${remote?.members?.get("port").num()?.toInt()}"]
            ?: "")
        // The link counts as relayed if either end is a relay candidate.
        val relayed = remote?.members?.get("candidateType") == "relay" ||
            local?.members?.get("candidateType") == "relay"
        // currentRoundTripTime is in seconds, so 0.042 becomes 42 ms.
        val rtt = pair.members["currentRoundTripTime"].num()
        // Network stays null when there is neither an address nor a relay, rather than classifying
        // "" as Internet.
        readout = readout.copy(
            network = if (endpoint.isNotBlank() || relayed) networkOf(endpoint, relayed) else null,
            rttMs = rtt?.let { (it * 1000).roundToInt() },
        )
    }
    return sample to readout
}

/**
 * The stream-quality overlay's line: resolution, then whatever has been read —
 * `fps · kB/s` when there is traffic, `Idle` when there is not, and the transport
 * facts once they exist.
 */
fun readoutText(width: Int, height: Int, r: Readout?): String =
    buildList {
        // The resolution always comes first. With no readout, the whole line is just "1280×720".
        add("${width}×${height}")
        if (r != null) {
            // Both rates must be nonzero. Frames without bytes, or bytes without frames, also read
            // as Idle.
            if (r.fps != 0 && r.kBps != 0) {
                add("${r.fps} fps")
                add("${r.kBps} kB/s")
            } else {
                add("Idle")
            }
            // Transport facts and the network label follow the rate part, in that order.
            add(r.transport)
            r.network?.let { add(it.label) }
        }
    }.joinToString(" · ")

/**
 * Link quality in three bars, from loss and round-trip time (a missing one
 * reads as 0). Clamped at one bar rather than zero: if there is a live video
 * there IS a connection.
 */
fun signalBars(loss: Double, rttMs: Int?): Int {
    // A missing RTT counts as 0, so only loss decides.
    val rtt = rttMs ?: 0
    return when {
        // Either a high loss or a high RTT lowers the bars. Example: loss 0.05 with RTT 100 gives
        // 2, and loss 0.01 with RTT 500 gives 1. The thresholds are strict, so exactly 0.10 loss
        // still gives 2.
        loss > 0.10 || rtt > 400 -> 1
        loss > 0.02 || rtt > 150 -> 2
        else -> 3
    }
}
