/*
 * Keeps one machine's session list, the open conversation and its sync state as StateFlows that
 * screens observe. attach resets everything, starts a list poller and reopens the chat last saved
 * in SharedPreferences. open then starts a single follower coroutine that paints from local
 * history, fetches from the server (paged deltas when the server advertises sessionHistory, whole
 * snapshots otherwise) and streams the running turn's events while it is busy. Every coroutine
 * captures generation (bumped per attach) and visit (bumped per open) and checks them after each
 * suspension, so results for a machine or chat already left are dropped. All local history writes
 * go in order through one unlimited channel drained by a coroutine started in init.
 */
package com.renralio.mob.viewmodel

import android.content.SharedPreferences
import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.CollabRequest
import com.renralio.mob.data.HistoryStore
import com.renralio.mob.data.MemoryHistory
import com.renralio.mob.data.Message
import com.renralio.mob.data.PatchSessionRequest
import com.renralio.mob.data.Question
import com.renralio.mob.data.Session
import com.renralio.mob.data.Status
import com.renralio.mob.data.StoredTurn
import com.renralio.mob.data.TaskEvent
import com.renralio.mob.data.isUnauthorized
import com.renralio.mob.data.isUnreachable
import com.renralio.mob.data.readable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException
import kotlin.jvm.internal.Ref

/**
 * Owns one machine's chats, detached from any screen.
 */
class ChatStore(
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val onUnauthorized: (machine: String, token: String?) -> Unit,
    private val history: HistoryStore = MemoryHistory(),
) {
    /**
     * Active sessions only. loadSessions replaces the whole list, or fills it from saved histories
     * when the server is unreachable and the list is empty.
     */
    private val _sessions = MutableStateFlow<List<Session>>(emptyList())
    val sessions: StateFlow<List<Session>> = _sessions
    /**
     * Null means the archived list was never asked for. loadSessions only fetches archived
     * sessions once loadArchived has turned this into a list.
     */
    private val _archived = MutableStateFlow<List<Session>?>(null)
    val archived: StateFlow<List<Session>?> = _archived
    /**
     * Null means no chat is open. open persists this id under prefsKey so attach can restore it.
     */
    internal val _currentId = MutableStateFlow<String?>(null)
    val currentId: StateFlow<String?> = _currentId

    /**
     * Null while nothing is painted for the open chat. follow and retry treat null as "still
     * loading", and the error path then fills loadError instead of error.
     */
    internal val _detail = MutableStateFlow<ChatDetail?>(null)
    val detail: StateFlow<ChatDetail?> = _detail
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    /**
     * Set to true synchronously by send and steer, before their coroutines get to run.
     */
    internal val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending
    /** Counts every send and steer, so the views can tell one press from the next. */
    private val _sent = MutableStateFlow(0)
    val sent: StateFlow<Int> = _sent
    /** Set while a cancel is in flight; cleared once the turn is no longer busy. */
    internal val _cancelling = MutableStateFlow(false)
    val cancelling: StateFlow<Boolean> = _cancelling
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    /** What the conversation is doing beyond fetching it, for the banner above the
     *  thread. Kept apart from the messages: they keep rendering while this changes. */
    private val _sync = MutableStateFlow(SyncState.None)
    val sync: StateFlow<SyncState> = _sync

    /** Fetching older turns on scrolling up. */
    private val _olderLoading = MutableStateFlow(false)
    val olderLoading: StateFlow<Boolean> = _olderLoading
    /** Why the last scroll up didn't bring anything back. */
    private val _olderError = MutableStateFlow<String?>(null)
    val olderError: StateFlow<String?> = _olderError
    /** Why showing the conversation failed, shown where it would be instead. */
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError

    /** The `before` cursor the server handed back with the oldest page we fetched. */
    private var before: String? = null
    /** Bumped on every attach; work started under an older value is dropped. */
    internal var generation = 0
    /**
     * Computed on every read, so it follows machineId once attach changes it; machine "m1" gives
     * "session.m1".
     */
    private val prefsKey get() = "session.$machineId"

    /**
     * Null when detached or disabled; launch, loadSessions, follow and setHandle all return early
     * then.
     */
    private var api: ApiClient? = null
    private var machineId = ""
    /**
     * Namespace passed to every HistoryStore call; attach falls back to the machine id.
     */
    private var historyKey = ""

    fun attach(client: ApiClient, machine: String, enabled: Boolean, historyKey: String? = null) {
        // Flush the debounced save while _detail still holds the chat being left; once it is
        // cleared below, saveCurrent would find nothing to write.
        if (saveTimer != null) saveCurrent()
        generation++
        // Invalidate before anything is cancelled: a write or a merge for a turn we're
        // leaving must fail its ownership check rather than run.
        visit++
        older?.cancel()
        poll?.cancel()
        listPoll?.cancel()
        stopStream()
        live = false
        // When disabled, api stays null and the early return below leaves the store empty with no
        // polling.
        api = if (enabled) client else null
        machineId = machine
        _sessions.value = emptyList()
        _archived.value = null
        _detail.value = null
        _currentId.value = null
        _collab.value = emptyList()
        cache.clear()
        _sync.value = SyncState.None
        _loading.value = false
        _loadError.value = null
        _olderLoading.value = false
        _olderError.value = null
        // Unknown until the health probe answers.
        paged = null
        this.historyKey = historyKey ?: machine
        if (api == null) return
        val gen = generation
        // Keeps the session list fresh while this machine stays attached.
        listPoll = scope.launch {
            while (isActive && gen == generation) {
                loadSessions()
                delay(if (live) 60_000L else 8_000L)
            }
        }
        // Restore the conversation that was open last on this machine.
        open(prefs.getString(prefsKey, null))
    }

    fun clearError() { _error.value = null }

    /**
     * Shows a readable message, logs it, and passes rejected-token errors on to onUnauthorized.
     */
    internal fun fail(e: Throwable) {
        _error.value = e.readable()
        Log.error(e.readable())
        if (e.isUnauthorized()) unauthorized()
    }

    /** Hands the machine and its token to whoever deals with a rejected token. */
    internal fun unauthorized() = onUnauthorized(machineId, api?.token)

    /**
     * Captures the client and the generation at call time and hands both to the block, so it can
     * tell after any suspension whether the machine changed. Without an api it does nothing.
     */
    private fun launch(block: suspend (ApiClient, Int) -> Unit) {
        val api = this.api ?: return
        val gen = generation
        scope.launch { launchGuarded(api, gen, block) }
    }

    internal suspend fun loadSessions() {
        val client = api ?: return
        val gen = generation
        try {
            // A missing sessions field yields an empty list.
            val list = client.api.listSessions().sessions.orEmpty()
            if (gen == generation) {
                _sessions.value = list
                // Don't let a restart's "couldn't reach mobd" survive the server coming back.
                if (_sync.value == SyncState.Offline && _currentId.value == null) _sync.value = SyncState.None
                // Drop saved conversations the server no longer lists.
                val key = historyKey
                // Pruning is queued behind any pending saves and only runs once the server is
                // known to support history. The key is captured now so a later attach can't
                // redirect it.
                if (paged == true) enqueue { history.prune(key, list.map { it.id }.toSet()) }
            }
            // Fetched only after loadArchived has opted in; the generation is checked again
            // because this is a second network round trip.
            if (_archived.value != null) {
                val a = client.api.listSessions("true").sessions.orEmpty()
                if (gen == generation) _archived.value = a
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation of the poller is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            if (e.isUnauthorized() && gen == generation) unauthorized()
            // Unreachable: populate the sidebar from the saved histories instead of
            // drawing a blank screen, so the chats already on this device stay one tap away.
            if (!e.isUnreachable() || gen != generation || _sessions.value.isNotEmpty()) return
            val saved = history.list(historyKey)
            // Checked again because history.list suspends, and attach or a successful load may
            // have run meanwhile.
            if (gen == generation && _sessions.value.isEmpty() && saved.isNotEmpty()) {
                _sessions.value = saved.sortedByDescending { it.updatedAt }
                // Offline is only raised with no chat open; with a chat open, the follower reports
                // its own state.
                if (_currentId.value == null) _sync.value = SyncState.Offline
            }
        }
    }

    /**
     * Goes through launch, so it is a no-op while no api is attached.
     */
    fun refreshSessions() = launch { _, _ -> loadSessions() }

    // MARK: collaboration

    /** Whether to ask mobd for collaboration at all. */
    var collaboration = false
    internal val _collab = MutableStateFlow<List<CollabRequest>>(emptyList())
    val collab: StateFlow<List<CollabRequest>> = _collab
    private var listPoll: Job? = null

    /**
     * Clears the list when collaboration is off or no chat is open, so stale requests never show.
     */
    fun loadCollab() {
        val id = _currentId.value
        if (!collaboration || id == null) { _collab.value = emptyList(); return }
        launch { api, gen -> loadCollab(id, api, gen) }
    }

    /**
     * Ignores requests that neither come from nor go to the open chat. Otherwise it replaces by id
     * and sorts oldest first, with ties ordered by id descending; for example, "b" and "a" both at
     * updatedAt 5 come out as b, a.
     */
    fun applyCollab(r: CollabRequest) {
        val id = _currentId.value
        if (id == null || (r.from != id && r.to != id)) return
        _collab.value = (_collab.value.filterNot { it.id == r.id } + r)
            .sortedWith(compareBy<CollabRequest> { it.updatedAt }.thenByDescending { it.id })
    }

    /** Cancel one exchange by its own id. */
    fun cancelRequest(r: CollabRequest, stopTurn: Boolean = false) = launch {
            api, _ -> cancelRequestCall(api, r, stopTurn)
    }

    /**
     * Captures api and generation the same way launch does, but passes done on so the caller hears
     * the result.
     */
    fun setHandle(s: Session, handle: String, take: Boolean = false, done: (String?) -> Unit = {}) {
        val api = this.api ?: return
        val gen = generation
        scope.launch { runSetHandle(api, s, handle, take, gen, done) }
    }

    /**
     * Opting in turns null into an empty list, which makes the next loadSessions fetch the
     * archived sessions too.
     */
    fun loadArchived() {
        if (_archived.value == null) _archived.value = emptyList()
        refreshSessions()
    }

    /**
     * Null until known, true when the server lists sessionHistory, false when it doesn't. attach
     * resets it; follow sets it from the health probe or from finding saved turns.
     */
    private var paged: Boolean? = null
    /** Bumped on every open(): work started for an earlier view must not land in this one. */
    private var visit = 0
    /** Bounds the conversations held in memory. Keyed by id, most recently touched last. */
    private val cache = LinkedHashMap<String, ChatDetail>()
    private var poll: Job? = null
    private var older: Job? = null
    private var saveTimer: Job? = null
    /**
     * Lowest turn seq that local storage holds for the open chat; null when unknown. fetchHistory
     * uses it as the save cutoff and loadOlder uses it to decide whether to read locally.
     */
    private var storedFrom: Long? = null
    // Every database call goes through this channel, in the order it was asked for.
    private val writes = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    /**
     * Only paged chats page. With the oldest held turn at seq 21 this is true; at seq 1, or with
     * no turns at all (defaulting to 1), it is false.
     */
    fun hasOlder(d: ChatDetail? = _detail.value): Boolean =
        paged == true && (d?.tasks?.firstOrNull()?.seq ?: 1L) > 1L

    private var stream: Job? = null
    /** The turn the stream looks at, so following it is not restarted on every refresh. */
    internal var streamTask: String? = null
    /** While live, the follower polls less often. */
    var live = false

    /**
     * The single consumer runs one write at a time in arrival order; a failed write is logged and
     * the loop goes on to the next.
     */
    init {
        scope.launch { for (write in writes) runCatching { write() }.onFailure { Log.error("local copy: ${it.readable()}") } }
    }

    fun open(id: String?) {
        // Keep what we had for the conversation we're leaving.
        _detail.value?.let(::remember)
        // Settle that write before anything is cancelled.
        if (saveTimer != null) saveCurrent()
        // New view, new ownership: whatever is still in flight belongs to the chat we
        // left and must not land in this one.
        visit++
        older?.cancel()
        older = null
        _currentId.value = id
        // In paged mode the detail is repainted from history storage by follow, so the memory
        // cache is skipped.
        _detail.value = if (paged == true || id == null) null else cache[id]
        storedFrom = null
        before = null
        _olderLoading.value = false
        _olderError.value = null
        _loadError.value = null
        // The connection problem is a property of the machine, not of this view.
        if (_sync.value != SyncState.Offline) _sync.value = SyncState.None
        _cancelling.value = false
        // A null id removes the key (putString with null acts as remove), so the next attach
        // restores no chat.
        prefs.edit().putString(prefsKey, id).apply()
        poll?.cancel()
        stopStream()
        if (id == null) { _loading.value = false; return }
        // The spinner shows only when the cache had nothing to paint.
        _loading.value = _detail.value == null
        _collab.value = emptyList()
        loadCollab()
        // A single follower per open chat: it loads the conversation, then keeps polling it.
        follow(id)
    }

    /** Cache the detail we're leaving, dropping the least recently touched past eight. */
    private fun remember(d: ChatDetail) {
        // Removing first moves an existing entry to the end. With eight entries, a ninth evicts
        // the first key, the one touched longest ago.
        cache.remove(d.session.id)
        cache[d.session.id] = d
        if (cache.size > 8) cache.remove(cache.keys.first())
    }

    // Generations alone cannot tell two open() calls apart: both see the same generation.
    private fun follow(id: String, indicate: Boolean = false) {
        // Cancelling the previous follower keeps exactly one poller for the open chat.
        poll?.cancel()
        val api = this.api ?: return
        val gen = generation
        // visit is captured alongside generation, so a second open of the same machine invalidates
        // this loop.
        val mine = visit
        poll = scope.launch {
            var first = true
            // Ends when cancelled or when this chat is no longer the one on screen.
            while (isActive && owns(gen, mine, id)) {
                if (_detail.value == null) _loading.value = true
                try {
                    // The probe doubles as the capability check: mobd builds that predate
                    // session history don't list the feature. Once known, the answer is kept.
                    if (paged == null) paged = runCatching { api.api.getHealth() }.getOrNull()?.features?.contains("sessionHistory")
                    // Paint from our own storage before the network answers, on the first
                    // pass only.
                    if (first && paged != false && _detail.value == null) {
                        // Reads up to 20 saved turns, starting from a null position.
                        val conv = history.load(historyKey, id, null, PAGE)
                        // Hand over only if the user is still looking at this one.
                        if (gen != generation || _currentId.value != id) return@launch
                        if (conv != null && conv.turns.isNotEmpty() && _detail.value == null) {
                            // A stored revision of 0 counts as none, so the first fetch takes the
                            // newest-page path rather than asking for a delta.
                            _detail.value = ChatDetail.of(conv.session, conv.turns, conv.syncRev.takeIf { it > 0 })
                            storedFrom = conv.oldest
                            before = conv.cursor
                            // That we held these turns is itself proof of the capability.
                            if (paged == null) paged = true
                            _loading.value = false
                        }
                    }
                    // The banner shows on the first pass when there is something to show.
                    if (first && paged == true && (indicate || _detail.value != null)) _sync.value = SyncState.Syncing
                    val synced: Synced?
                    val incoming: ChatDetail
                    if (paged == true) {
                        synced = fetchHistory(api, id)
                        incoming = synced.detail
                    } else {
                        // Sends the revision on screen with the request; merged combines the reply
                        // with the detail already held.
                        val fetched = api.api.getSession(id, _detail.value?.rev)
                        if (gen != generation || _currentId.value != id) return@launch
                        incoming = ChatDetail.merged(fetched, _detail.value)
                        synced = null
                    }
                    if (gen != generation || _currentId.value != id) return@launch
                    // Never overwrite the running turn with a snapshot that is behind the
                    // events already on screen.
                    val settled = _detail.value
                    // For example: the screen holds event 42 of turn t, and a snapshot of the same
                    // busy turn arrives at event 40. That snapshot is stale and skipped. A
                    // snapshot whose turn is no longer busy is applied even with a lower event id.
                    val stale = settled != null && incoming.current?.id == settled.current?.id
                        && incoming.busy && (incoming.current?.eventId ?: 0L) < (settled.current?.eventId ?: 0L)
                    // Paged results go through apply, which also stores the turns and moves the
                    // cursors; plain snapshots only replace the detail.
                    if (!stale) if (synced != null) apply(synced) else _detail.value = incoming
                    _sync.value = SyncState.None
                    _loadError.value = null
                    // A cancel in flight is considered finished once the fetched turn is no longer
                    // busy.
                    if (_detail.value?.busy != true) _cancelling.value = false
                    // Starts or stops the event stream to match whether the current turn is busy.
                    followTurn(api, gen)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    when {
                        e.isUnauthorized() -> {
                            if (gen == generation) fail(e)
                            return@launch
                        }
                        // A chat gone for good.
                        (first || paged == true) && e is HttpException && e.code() == 404 -> {
                            if (gen == generation) removeSession(id)
                            return@launch
                        }
                        // Superseded mid-flight — the error belongs to a chat we've already left.
                        !owns(gen, mine, id) -> return@launch
                        // Keep the saved conversation on screen and show state instead of
                        // replacing it with a failure.
                        paged == true && _detail.value != null -> {
                            _sync.value = if (e.isUnreachable()) SyncState.Offline else SyncState.Failed
                            Log.error("sync failed: ${e.readable()}")
                        }
                        // Nothing on screen yet: say why, and keep retrying.
                        _detail.value == null -> {
                            _loadError.value = e.readable()
                            Log.error("loading the conversation failed: ${e.readable()}")
                        }
                        // On screen already: keep what we have and report the first failure.
                        first -> fail(e)
                    }
                } finally {
                    // The spinner only clears on the first pass or while nothing is shown, and
                    // never for a chat that has been left.
                    if (owns(gen, mine, id) && (first || _detail.value == null)) _loading.value = false
                }
                // Poll fast while a turn runs, slowly while a stream or a live connection
                // covers the chat.
                delay(when {
                    stream != null -> 30_000L
                    _detail.value?.busy == true -> 2_000L
                    live -> 60_000L
                    else -> 8_000L
                })
                first = false
            }
        }
    }

    /** Whether work started for [gen] and [mine] still belongs to the chat on screen. */
    private fun owns(gen: Int, mine: Int, id: String) =
        gen == generation && mine == visit && _currentId.value == id

    /** One refresh in paged mode: an incremental delta from the revision we hold, or the
     *  newest page when there is none or mobd resets the history. */
    private suspend fun fetchHistory(client: ApiClient, id: String): Synced {
        val since = _detail.value?.rev
        val held = _detail.value?.tasks
        if (since != null && !held.isNullOrEmpty()) {
            // Asks for up to 50 turns changed since the held revision.
            val delta = client.api.sessionHistory(id, since = since, limit = 50)
            // Read after the suspension: a leave meanwhile must not merge into the next chat.
            val at = _detail.value?.takeIf { _currentId.value == id } ?: throw CancellationException()
            if (delta.reset != true) {
                val fresh = ChatDetail.merged(delta, null)
                // from is the oldest seq on screen; the cutoff prefers what storage already
                // reaches.
                val from = at.tasks.firstOrNull()?.seq ?: 0L
                val cutoff = storedFrom ?: from
                // Only turns at or above what storage already reaches are saved.
                val kept = fresh.tasks.filter { (it.seq ?: cutoff) >= cutoff }.map { it.id }.toSet()
                // A delta merges onto the screen and appends to storage without replacing it, adds
                // no cursors, and leaves before unchanged.
                return Synced(
                    detail = ChatDetail.mergedTurns(fresh, at, from).copy(rev = delta.rev),
                    turns = fresh.turns(kept),
                    cursors = emptyMap(),
                    replace = false,
                    storedFrom = storedFrom ?: from,
                    before = before,
                )
            }
            // An append gap reported by mobd: take the newest page instead of merging
            // across the hole.
            Log.add("history reset by mobd; loading the newest page")
        }
        // Reset or first fetch: take the newest 20 turns.
        val tail = client.api.sessionHistory(id, limit = PAGE)
        val t = ChatDetail.merged(tail, null)
        val oldest = t.tasks.firstOrNull()
        return Synced(
            detail = t,
            turns = t.turns(),
            cursors = listOfNotNull(oldest?.id?.let { tid -> tail.before?.let { tid to it } }).toMap(),
            replace = true,
            storedFrom = t.oldestSeq,
            before = tail.before,
        )
    }

    /**
     * The detail, storedFrom and before move together so that loadOlder sees a consistent cursor.
     */
    private fun apply(s: Synced) {
        _detail.value = s.detail
        storedFrom = s.storedFrom
        before = s.before
        // Busy turns are still changing; the debounce saves them instead.
        val busy = s.turns.filter { Status.busy(it.task.status) }.map { it.task.id }.toSet()
        save(s.turns.filterNot { it.task.id in busy }, s.cursors, s.replace)
        if (busy.isNotEmpty()) saveSoon()
    }

    /** The next page up, added above what's on screen. Turns already on the device come
     *  from storage; the rest are fetched with the cursor that reaches past them. */
    fun loadOlder() {
        // Needs a detail with a sequenced oldest turn; hasOlder and the loading flag stop
        // duplicate or pointless requests.
        val d = _detail.value ?: return
        val from = d.tasks.firstOrNull()?.seq ?: return
        if (!hasOlder(d) || _olderLoading.value) return
        val id = d.session.id
        val gen = generation
        // Ownership of the view that started this, not of the current tab.
        val mine = visit
        _olderLoading.value = true
        _olderError.value = null
        older = scope.launch {
            try {
                val fetched = run {
                    val stored = storedFrom
                    // When storage reaches below the screen's oldest turn, the next page is read
                    // locally; an empty result falls through to the network.
                    if (stored != null && stored < from) {
                        history.load(historyKey, id, from, PAGE)?.takeIf { it.turns.isNotEmpty() }
                            ?.let { ChatDetail.of(d.session, it.turns, null) }
                    } else null
                } ?: run {
                    // A missing cursor throws, which the catch below turns into an olderError
                    // message.
                    val cur = before ?: throw IllegalStateException("mobd gave no cursor for older messages")
                    // Returning from inside run still runs the finally block, so the loading flag
                    // is cleared.
                    val client = api ?: return@launch
                    val page = client.api.sessionHistory(id, before = cur, limit = PAGE)
                    if (!owns(gen, mine, id)) return@launch
                    val p = ChatDetail.merged(page, null)
                    // storedFrom and before advance to the fetched page, and the page is saved
                    // with its own cursor so storage can continue from it.
                    storedFrom = p.oldestSeq
                    before = page.before
                    val cursors = listOfNotNull(p.tasks.firstOrNull()?.id?.let { tid -> page.before?.let { tid to it } }).toMap()
                    save(p.turns(), cursors)
                    p
                }
                // The detail may have moved on while this page travelled. Prepend to what
                // is on screen now.
                val at = _detail.value
                // Merges onto the detail as it is now, prepending from the page's oldest seq. It
                // keeps the current session but takes the merged message list.
                if (owns(gen, mine, id) && at != null && fetched != null)
                    _detail.value = ChatDetail.mergedTurns(fetched, at, fetched.oldestSeq ?: from).let {
                        it.copy(session = at.session.copy(messages = it.session.messages)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (owns(gen, mine, id)) {
                    // Say what failed instead of leaving a spinner that never ends.
                    Log.error("loading older turns failed: ${e.readable()}")
                    // An unreachable server gets its own wording, since offline history only
                    // covers what was saved.
                    _olderError.value = if (e.isUnreachable()) "Older messages aren't available offline"
                        else "Couldn't load older messages"
                }
            } finally {
                // A view that was left manages its own loading flag, so this one is not touched.
                if (owns(gen, mine, id)) _olderLoading.value = false
            }
        }
    }

    /**
     * trySend on an unlimited channel never suspends, so callers queue writes from non-suspending
     * code.
     */
    private fun enqueue(write: suspend () -> Unit) { writes.trySend(write) }

    /** Store what arrived, at the revision we hold. Only in paged mode. */
    private fun save(turns: List<StoredTurn>, cursors: Map<String, String> = emptyMap(), replace: Boolean = false) {
        val d = _detail.value
        // Skips when not paged or no detail, and skips empty writes unless replace is set, since
        // replace with no turns must still reach storage.
        if (paged != true || d == null || turns.isEmpty() && !replace) return
        val key = historyKey
        // The open chat and every busy one are kept.
        val keep = setOf(d.session.id) + _sessions.value.filter { Status.busy(it.status) }.map { it.id }
        // key, d and keep are captured now, so the queued write targets the chat as it was when
        // asked for.
        enqueue { history.save(key, d.session, d.rev ?: 0L, turns, cursors, replace, keep) }
    }

    /** Save the current turn now, dropping whatever the debounce still holds. */
    private fun saveCurrent() {
        // Cancels the pending debounce first, so the same turn is not written twice.
        saveTimer?.cancel()
        saveTimer = null
        val d = _detail.value ?: return
        // Only the current turn is written, with the detail's revision.
        d.current?.let { save(d.turns(setOf(it.id))) }
    }

    /** Snapshots arrive often while a model works; this batches their writes. */
    private fun saveSoon() {
        // At most one timer runs; later snapshots within the 5 s window ride on it.
        if (paged != true || saveTimer != null) return
        val id = _currentId.value ?: return
        saveTimer = scope.launch {
            delay(5000)
            if (_currentId.value != id) return@launch
            // Cleared before saveCurrent, so that call doesn't cancel the very coroutine running
            // it.
            saveTimer = null
            saveCurrent()
        }
    }

    /** Drop everything saved under [historyKey]. Queued, so it runs after any save
     *  already waiting its turn. */
    fun forget(historyKey: String) { enqueue { history.remove(historyKey) } }

    /**
     * Total size of local history as the HistoryStore reports it.
     */
    suspend fun savedSize(): Long = history.size()

    /** Clear every saved conversation, then call [done]. */
    fun clearSaved(done: () -> Unit) { enqueue { history.clear(); done() } }

    /** Stop following the current turn's events. */
    private fun stopStream() { stream?.cancel(); stream = null; streamTask = null }

    /**
     * Called after every successful follower pass; it decides whether a stream should run.
     */
    private fun followTurn(client: ApiClient, gen: Int) {
        // One task streams at a time, so following the same busy turn again starts nothing.
        val current = _detail.value?.current?.takeIf { Status.busy(it.status) }
        if (current == null) { stopStream(); return }
        // The same busy turn with a live stream is left alone, so refreshes don't reconnect it.
        if (streamTask == current.id && stream?.isActive == true) return
        stopStream()
        streamTask = current.id
        // Events are dropped once the machine changes; applyTaskEvent also ignores events for any
        // turn other than the current one.
        stream = scope.launch {
            // Takes the last event id, so a reconnect replays only what was missed.
            followTurn(gen, current, client)
        }
    }

    /** Replace the item with the same key, or append it. */
    private fun <T> List<T>.upsert(item: T, key: (T) -> String): List<T> {
        // Keeps the item's position; replacing "b" in [a, b, c] yields [a, b', c], while a new key
        // is appended.
        val i = indexOfFirst { key(it) == key(item) }
        if (i < 0) return this + item
        return toMutableList().also { it[i] = item }
    }

    /** Apply one event of the running turn to the detail on screen. */
    internal fun applyTaskEvent(taskId: String, type: String, ev: TaskEvent) {
        // Events for a turn other than the one on screen, or with nothing shown, are ignored.
        val d = _detail.value ?: return
        val t = d.current?.takeIf { it.id == taskId } ?: return
        // Events at or below the last applied id are skipped, so replays after a reconnect are
        // harmless: with eventId 12, event 12 is dropped and 13 applied.
        if (ev.id <= (t.eventId ?: 0L)) return
        var turn = t.copy(eventId = ev.id)
        var session = d.session
        var acts = d.activities
        var qs = d.questions
        when (type) {
            "activity" -> ev.activity?.let { acts = acts.upsert(it) { a -> a.id } }
            "question" -> ev.question?.let { qs = qs.upsert(it) { q -> q.id } }
            "error" -> ev.message?.let { _error.value = it }
            "usage" -> turn = turn.copy(usage = ev.usage ?: turn.usage)
            "message" -> if (ev.messageId != null && ev.message != null) {
                // The user's own message carries the server's id; the assistant's is
                // derived from the task's.
                val user = ev.role == "user"
                // For task "t1" and message id "3", the assistant message becomes "t1:3", so ids
                // from different turns cannot collide.
                val mid = if (user) ev.messageId else "$taskId:${ev.messageId}"
                val message = Message(mid, taskId, if (user) "user" else "assistant", ev.message, ev.timestamp)
                session = session.copy(messages = session.messages.orEmpty().upsert(message) { m -> m.id })
            }
        }
        // Lifecycle events carry state alone.
        if (ev.status != null) {
            // startedAt and finishedAt are only set once; the queue position clears when the turn
            // starts running.
            turn = turn.copy(
                status = ev.status,
                error = if (ev.status == "failed") ev.message else null,
                startedAt = turn.startedAt ?: ev.timestamp.takeIf { ev.status == "running" },
                finishedAt = turn.finishedAt ?: ev.timestamp.takeIf { Status.terminal(ev.status) },
                queuePosition = if (ev.status == "running") null else turn.queuePosition,
            )
            // The sidebar follows the turn's state too.
            session = session.copy(status = ev.status)
        }
        // Only the matching turn is swapped; activities and questions are replaced as a whole.
        _detail.value = d.copy(session = session, tasks = d.tasks.map { if (it.id == taskId) turn else it },
            activities = acts, questions = qs)
        // A finished turn is written at once; a running one goes through the debounce.
        if (Status.terminal(turn.status)) saveCurrent() else saveSoon()
        // Tested on ev.status, so only lifecycle events end the stream. A reload and a list
        // refresh then fetch the final state.
        if (Status.terminal(ev.status)) {
            _cancelling.value = false
            stopStream()
            reload()
            refreshSessions()
        }
    }

    /** Apply a session that arrived in a mutation response or an event, so the sidebar
     *  and the open chat don't wait for the next full reload. */
    fun applySession(s: Session) {
        // Newest first, with ties broken by id descending.
        val order = compareByDescending<Session> { it.updatedAt }.thenByDescending { it.id }
        if (s.archived == true) {
            _sessions.value = _sessions.value.filterNot { it.id == s.id }
            // The archived list is only touched once it has been loaded.
            _archived.value = _archived.value?.upsert(s) { it.id }?.sortedWith(order)
        } else {
            _sessions.value = _sessions.value.upsert(s) { it.id }.sortedWith(order)
            // Unarchiving it has to take it out of the archived list as well.
            _archived.value = _archived.value?.filterNot { it.id == s.id }
        }
        _detail.value?.let { d ->
            if (d.session.id == s.id) {
                // Only the session fields carried by the list entry are copied; messages and turns
                // stay as they are.
                _detail.value = d.copy(session = d.session.copy(
                    title = s.title, status = s.status, pinned = s.pinned, archived = s.archived,
                    updatedAt = s.updatedAt, model = s.model, effort = s.effort,
                    activeTaskId = s.activeTaskId, waiting = s.waiting,
                ))
                // A different active turn always needs a reload; otherwise only a changed
                // status that no stream is covering.
                if (s.activeTaskId != null && s.activeTaskId != d.current?.id) reload()
                else if (stream == null && s.status != d.current?.status) reload()
            }
        }
    }

    /**
     * The saved copy, both lists and the memory cache all drop the chat; an open chat is closed
     * first.
     */
    fun removeSession(id: String) {
        // Forget the saved copy too.
        val key = historyKey
        enqueue { history.remove(key, id) }
        _sessions.value = _sessions.value.filterNot { it.id == id }
        _archived.value = _archived.value?.filterNot { it.id == id }
        if (id == _currentId.value) open(null)
        cache.remove(id)
    }

    /**
     * Unlike resync, it also reloads collaboration requests and runs regardless of the mode or any
     * sync in progress.
     */
    fun refreshAll() { refreshSessions(); loadCollab(); reload(true) }

    /** Refresh the list and the open chat with the banner, unless a sync is already running. */
    fun resync() {
        // Only in paged mode, and never while the banner already shows a sync.
        if (paged == true && _sync.value != SyncState.Syncing) {
            refreshSessions()
            reload(true)
        }
    }

    /**
     * Restarting the follower cancels the current poll and refetches at once.
     */
    internal fun reload(indicate: Boolean = false) {
        val id = _currentId.value ?: return
        follow(id, indicate)
    }

    /**
     * Only when nothing is shown and no load is running, so a pending fetch is not doubled.
     */
    fun retry() { if (_detail.value == null && !_loading.value) reload() }

    fun send(prompt: String, runner: String? = null, model: String? = null, effort: String? = null, attachments: List<String>? = null, mentions: List<String>? = null, done: (Boolean) -> Unit = {}) {
        // Claimed at the press, not when the coroutine gets around to it.
        _sending.value = true
        // Bumped even if no api is attached and launch ends up doing nothing.
        _sent.value += 1
        // The chat id is captured at the press, so switching chats before the coroutine runs
        // doesn't redirect the message.
        val sid = _currentId.value
        val ok = Ref.BooleanRef()
        if (api == null) { _sending.value = false; return done(false) }
        launch { api, gen -> send(api, gen, prompt, sid, runner, model, effort, attachments, mentions, ok, done) }
    }

    /** Stop the turn. Only while there is a busy turn to stop. */
    fun cancel() {
        // Needs a current turn that is still busy; otherwise nothing is flagged or sent.
        val detail = _detail.value ?: return
        val task = detail.current?.takeIf { Status.busy(it.status) } ?: return
        // Cleared again by the follower or by a terminal event once the turn stops being busy.
        if (api == null) return
        _cancelling.value = true
        launch { api, _ -> cancelTaskCall(api, task) }
    }

    /** Extra instructions for the current turn. */
    fun steer(prompt: String, done: (Boolean) -> Unit = {}) {
        // Targets the current turn as captured at the press.
        val task = _detail.value?.current ?: return
        _sending.value = true
        _sent.value += 1
        val ok = Ref.BooleanRef()
        if (api == null) { _sending.value = false; return done(false) }
        launch { api, _ -> runSteer(task, prompt, ok, done, api) }
    }

    fun answer(q: Question, text: String?, approved: Boolean?) = launch { api, _ -> answerCall(api, q, text, approved) }

    /** Change what the next turn uses, without typing. */
    fun setTurnSettings(model: String? = null, effort: String? = null) {
        // Needs an open chat; the id is captured before launching.
        val id = _currentId.value ?: return
        launch { api, gen -> runSetTurnSettings(id, model, effort, api, gen) }
    }

    fun rename(s: Session, title: String) = patch(s, PatchSessionRequest(title = title))
    fun setPinned(s: Session, pinned: Boolean) = patch(s, PatchSessionRequest(pinned = pinned))
    fun setArchived(s: Session, archived: Boolean) {
        patch(s, PatchSessionRequest(archived = archived))
        // Leave a chat that was just archived.
        if (archived && s.id == _currentId.value) open(null)
    }
    /**
     * Each edit runs through launch with the generation captured, like every other mutation.
     */
    private fun patch(s: Session, body: PatchSessionRequest) = launch { api, _ -> patch(api, s, body) }
    fun delete(s: Session) = launch { api, _ -> deleteSessionCall(api, s) }

    companion object {
        const val PAGE = 20
    }
}
