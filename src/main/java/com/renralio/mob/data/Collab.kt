package com.renralio.mob.data

/** Agent-to-agent collaboration — shared pure logic. */

/** Plain-words text for a collaboration request's status; unknown statuses pass through. */
fun requestStatusText(status: String): String = when (status) {
    "open" -> "Waiting"
    "in_progress" -> "Being handled"
    "answered" -> "Answered"
    "needs_clarification" -> "Asked a question"
    "failed" -> "Failed"
    "cancelled" -> "Cancelled"
    "interrupted" -> "Interrupted · needs you"
    "expired" -> "Expired · needs you"
    "over_budget" -> "Out of turns · needs you"
    else -> status
}

/** Turn a collab tool call into the activity row a delegator sees while its request is
 *  worked on; this renders the tool's arguments as plain words.
 *
 *  @param sessions optional roster so send_request resolves the peer to its short label. */
fun collabStepTitle(a: Activity, sessions: List<Session> = emptyList()): String? {
    if (a.server != "") return null
    fun argOf(k: String) = a.arguments?.get(k) as? String ?: ""
    fun peerName(raw: String): String {
        val needle = raw.removePrefix("@").lowercase()
        val byHandle = sessions.firstOrNull { it.handle == needle }
        val byPrefix = if (needle.length >= 6 && HEX.matches(needle))
            sessions.filter { it.id.startsWith(needle) }.singleOrNull() else null
        val peer = byHandle ?: byPrefix
        return if (peer != null) agentShortLabel(peer)
        else if (needle.isEmpty()) "an agent" else if (HEX.matches(needle)) needle else "@$needle"
    }
    return when (a.tool) {
        "send_request" -> "Asked ${peerName(argOf(""))}: ${argOf("request")}"
        "answer_clarification" -> "Answered the clarification: ${argOf("text")}"
        "ask_clarification" -> "Asked for clarification: ${argOf("text")}"
        "complete_request" -> {
            val failed = argOf("outcome") == "failed"
            val text = argOf("result")
            if (failed) "Reported it couldn't: $text" else "Replied: $text"
        }
        "list_collaborators" -> "Looked up the mentioned agents"
        else -> null
    }
}

/** A plain-words title for a task. Prefers the origin's first non-blank delivery text,
 * prefixed by its kind; else the first envelope parsed from the prompt; else the raw
 * prompt. */
fun taskTitle(task: Task): String {
    if (task.origin?.kind == "collab") {
        val d = task.origin?.deliveries?.firstOrNull { it.text?.isNotBlank() == true }
        if (d != null)
            return ((when (d.kind) {
                "request" -> "Request: "
                "answer" -> "Answer: "
                "clarification" -> "Question: "
                "result" -> "Reply: "
                else -> ""
            }) + (d.text ?: "").trim())
        // No delivery with text: pull the sender + body from the prompt instead.
        parseDelivery(task.prompt ?: "").firstOrNull()
            ?.let { return "${it.first}: ${deliveryBody(it.second)}" }
    }
    return task.prompt ?: ""
}

/** The (sender, body) pairs of the collaboration envelopes found in a prompt. */
fun parseDelivery(prompt: String): List<Pair<String, String>> {
    // Each part is parsed independently.
    return prompt.split("").mapNotNull { part ->
        Regex("""\[Mob collaboration · from (.+?) · request (\S+) · exchange \S+\]\n([\s\S]*)""")
            .find(part)?.let { it.groupValues[1] to it.groupValues[3].trim() }
    }
}

/** Strip a collab prompt to the readable body: drop the request prefix, the trailing
 *  tool instructions and a leading result header. */
fun deliveryBody(body: String): String {
    return body
        .replace(Regex("^Request: "), "")
        .replace(Regex("\\n\\nWhen done, call complete_request\\([\\s\\S]*$"), "")
        .replace(Regex("\\n\\nAnswer with answer_clarification\\([\\s\\S]*$"), "")
        .replace(Regex("^Result of your request \"(?:[^\"\\\\]|\\\\.)*\" to .+? \\((\\w+)\\):\\n"), "")
        .trim()
}

/** The sender named in a collaboration envelope of the prompt, or null. */
fun peerSender(prompt: String?): String? =
    Regex("\\[Mob collaboration · from ([^·\\]]+?) ·").find(prompt ?: "")
        ?.groupValues?.get(1)?.trim()

/** The handle shape, and the all-hex shape that reads as a conversation ID. */
private val HANDLE = Regex("")
private val HEX = Regex("")

/** Words that fit the handle shape but can't be claimed. */
private val RESERVED = setOf("all", "everyone", "here", "user", "", "", "mobd", "system")

/** True when h fits the handle shape, isn't all-hex and isn't reserved. */
fun validHandle(h: String) = HANDLE.matches(h) && !HEX.matches(h) && h !in RESERVED

/** A handle suggested from a session name: its lowercased words joined with `-` as long
 *  as the result stays within 32 chars, started at the first letter. Null when that isn't
 *  a valid handle. It is only a starting point for the user to confirm. */
fun suggestHandle(title: String?): String? {
    val parts = (title ?: "").lowercase()
        .replace(Regex(""), " ").trim()
        .split(*charArrayOf()).filter { it.isNotEmpty() }
    var base = ""
    for (part in parts) {
        val next = if (base.isEmpty()) part else "$base-$part"
        if (next.length > 32) break
        base = next
    }
    // A handle must open with a letter: drop everything before the first one.
    val cleaned = base.dropWhile { !it.isLetter() }.trim(*charArrayOf())
    return cleaned.takeIf { it.length >= 2 && validHandle(it) }
}

/** Why a handle can't be claimed (empty = claimable); the first rule broken. */
fun handleProblem(h: String): String {
    if (h.length < 2) return "At least 2 characters."
    if (h.length > 32) return "At most 32 characters."
    if (h[0] !in 'a'..'z') return "Start with a letter."
    if (!Regex("").matches(h)) return "Use lowercase letters, digits and -."
    if (HEX.matches(h)) return "Only 0–9 and a–f reads as a conversation ID; add another letter."
    if (h in RESERVED) return "@$h is reserved."
    return ""
}

/** Normalize as the user types: lowercase, strip leading @s, apply the handle clean-up
 *  patterns and cap the length at 32. */
fun normalizeHandleInput(s: String) = s.lowercase()
    .replace(Regex("^@+"), "")
    .replace(Regex(""), "-")
    .replace(Regex(""), "")
    .take(32)

/** Full label for an agent: `@handle`, else its title with the id prefix. */
fun agentLabel(s: Session): String =
    s.handle?.let { "@$it" } ?: "${s.displayTitle} (${s.id.take(6)})"

/** Short label for peer chips / endpoint rows. Without a handle, the title is truncated
 * first and the id prefix appended, so the prefix is never cut. Uses the code point count
 * for the length check. */
fun agentShortLabel(s: Session, max: Int = 32): String {
    s.handle?.let { return "@$it" }
    val n = s.displayTitle
    val head = if (n.codePointCount(0, n.length) > max) n.take(max - 1).trimEnd() + "" else n
    return "$head (${s.id.take(6)})"
}

/** Stable per-peer hue in 0..359: the same id always hashes to the same hue. */
fun agentHue(id: String): Int {
    var h = 0
    for (c in id) h = (h * 31 + c.code) % 360
    return h
}

/** One-letter avatar mark for a peer: the label's first letter or digit, uppercased;
 *  "?" when none. */
fun agentInitial(label: String): String =
    label.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?"

/** Puts the picked token into the text as `@token `. */
fun insertMention(text: String, token: String): String =
    Regex("").replace(text, "@$token ")

/** The first group of the mention query pattern in text, or null. */
fun mentionQuery(text: String): String? =
    Regex("").find(text)?.groupValues?.get(1)

/** Resolve a message's recipients: the picked ids that name a live session, plus the
 *  mentions in the text (handle exactly, else a unique id prefix). Archived and unknown
 *  mentions come back as problems, one per handle; `current` is never a recipient. */
fun resolveMentions(
    text: String, all: List<Session>, current: String?, picked: Set<String>,
): Pair<List<String>, List<MentionProblem>> {
    val ids = LinkedHashSet<String>()
    val problems = mutableListOf<MentionProblem>()
    for (id in picked) {
        if (id != current && all.any { it.id == id && it.archived != true }) ids.add(id)
    }
    for (m in Regex("").findAll(text)) {
        val token = m.groupValues[1]
        val byHandle = all.firstOrNull { it.handle == token }
        if (byHandle != null && byHandle.id == current) continue
        when {
            byHandle != null && byHandle.archived == true ->
                problems.add(MentionProblem.Archived(token, byHandle))
            byHandle != null -> ids.add(byHandle.id)
            else -> {
                val matches = all.filter { it.id.startsWith(token) && it.id != current }
                if (matches.size == 1 && matches[0].archived == true)
                    problems.add(MentionProblem.Archived(token, matches[0]))
                else if (matches.size == 1) ids.add(matches[0].id)
                // A token that is the start of a picked id is already covered.
                else if (picked.none { it.startsWith(token) })
                    problems.add(MentionProblem.Unknown(token))
            }
        }
    }
    return ids.toList() to problems.distinctBy { it.handle }
}

/** Split a message's text into plain runs and resolved mentions against the sessions
 *  list: only a token that names a session other than `self` becomes a chip. Tokens match
 *  a handle exactly, or a hex id prefix of at least 6 chars when it is unique. */
fun mentionSegments(text: String, sessions: List<Session>, self: String?): List<MentionSegment> {
    val out = mutableListOf<MentionSegment>()
    var cursor = 0
    for (m in Regex("").findAll(text)) {
        val token = m.groupValues[2].lowercase()
        val session = sessions.firstOrNull { it.handle == token }
            ?: if (HEX.matches(token) && token.length >= 6)
                sessions.filter { it.id.startsWith(token) }.singleOrNull() else null
        if (session == null || session.id == self) continue
        val mentionStart = m.range.first + m.groupValues[1].length
        if (mentionStart > cursor)
            out.add(MentionSegment(text.substring(cursor, mentionStart)))
        out.add(MentionSegment("@${m.groupValues[2]}", session))
        cursor = mentionStart + m.groupValues[2].length + 1
    }
    if (cursor < text.length) out.add(MentionSegment(text.substring(cursor)))
    return out
}

/**
 * The role badge's label for a peer delivery — kind only, no sender.
 */
fun deliveryLabel(kind: String?, status: String? = null): String = when (kind) {
    "result" -> if (status == "failed") "couldn't complete your request" else "replied"
    "clarification" -> "needs clarification"
    "answer" -> "answered your question"
    "request" -> "asks"
    else -> ""
}

/** The sender of a delivery: the request's origin (`from`) for requests and answers, the
 * target (`to`) otherwise. A notice names no peer. */
fun deliverySender(kind: String?, r: CollabRequest): String? = when (kind) {
    "notice" -> null
    "request", "answer" -> r.from
    else -> r.to
}

/**
 * Decompose a collaboration task into parts for the cards. Uses the origin's deliveries
 * when every non-notice delivery has its request at hand; otherwise parses the prompt.
 */
fun peerParts(deliveries: List<Delivery>?, prompt: String, requests: List<CollabRequest>, sessions: List<Session>): List<PeerPart> {
    if (deliveries.isNullOrEmpty() ||
        deliveries.any { d -> d.kind != "notice" && requests.none { it.id == d.requestId } }) {
        // Fallback where only the prompt is usable.
        return parseDelivery(prompt).map { (handle, body) ->
            PeerPart(if (handle != "") handle else null, handle, "", deliveryBody(body))
        }
    }

    // Correlate each delivery with its request via requestId.
    return deliveries.map { d ->
        val matchingReq = requests.firstOrNull { it.id == d.requestId }
        val senderId = if (matchingReq != null) deliverySender(d.kind, matchingReq) else null
        val peer = sessions.firstOrNull { it.id == senderId }

        val fromHandle = if (matchingReq != null && senderId != null) {
            (if (senderId == matchingReq.from) matchingReq.fromName else matchingReq.toName) ?: senderId
        } else {
            ""
        }

        PeerPart(
            senderId,
            peer?.let { agentShortLabel(it) } ?: fromHandle,
            deliveryLabel(d.kind, matchingReq?.status),
            d.text ?: "",
            // The original request text, except on the request itself.
            if (d.kind == "request") null else matchingReq?.text,
        )
    }
}

/**
 * A suggestion for a new handle to claim: the name-derived one (or "agent"), else the
 * first valid, untaken suffixed variant (-2 to -99). Null when every candidate is taken.
 */
fun suggestHandle(title: String?, taken: Set<String>): String? {
    val base = suggestHandle(title) ?: "agent"
    return if (base !in taken) base
    else (2..99).map { "${base.take(28)}-$it" }.firstOrNull { validHandle(it) && it !in taken }
}

/**
 * Mentionable peers for the `@` picker, excluding `self`. An empty query lists peers with
 * a handle first; otherwise a handle prefix or a word start of the title matches (handled
 * peers first), then an id prefix of at least 4 chars. Live peers rank above archived
 * ones at equal score.
 */
fun mentionCandidates(
    sessions: List<Session>, query: String, self: String?, limit: Int = 8,
): List<Session> {
    val q = query.lowercase()
    fun score(s: Session): Int {
        if (q.isEmpty()) return if (s.handle != null) 0 else 1
        if (s.handle?.startsWith(q) == true) return 0
        if (s.displayTitle.lowercase().split(Regex("")).any { it.startsWith(q) })
            return if (s.handle != null) 0 else 1
        if (q.length >= 4 && s.id.startsWith(q)) return 2
        return -1
    }
    return sessions
        .filter { it.id != self }
        .map { it to score(it) }
        .filter { it.second >= 0 }
        .sortedWith(
            compareBy<Pair<Session, Int>> { it.second }
                .thenBy { it.first.archived == true },
        )
        .take(limit)
        .map { it.first }
}
