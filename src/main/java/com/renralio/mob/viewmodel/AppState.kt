/*
 * Keeps the app-wide state for the saved machines. It loads and saves the machine list in shared
 * preferences, picks the active machine, and passes that machine's ApiClient to the chat, desktop
 * and file stores through activate. A MachineWatcher for each usable machine reports sessions,
 * desktops, queue size and socket state back through the MachineEvents callbacks. Those callbacks
 * update the waiting badge and notifications, and they feed the chat and desktop stores only for
 * the active machine. The live desktop stream waits on the health probe: connectDesktop does
 * nothing until a Health has been stored, and a reference count from retainDesktop and
 * releaseDesktop decides when the stream connects and disconnects. Every rejected token ends in
 * markNeedsPairing, which flags the machine and resyncs the watchers through saveMachine.
 */
package com.renralio.mob.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.renralio.mob.data.AnswerQuestionRequest
import com.renralio.mob.data.ApiClient
import com.renralio.mob.data.CollabRequest
import com.renralio.mob.data.DesktopEvent
import com.renralio.mob.data.Health
import com.renralio.mob.data.Machine
import com.renralio.mob.data.MachineAddress
import com.renralio.mob.data.PairLink
import com.renralio.mob.data.SecretStore
import com.renralio.mob.data.Session
import com.renralio.mob.data.SqliteHistory
import com.renralio.mob.data.Status
import com.renralio.mob.data.decodeMachines
import com.renralio.mob.data.isUnauthorized
import com.renralio.mob.data.orThrow
import com.renralio.mob.data.readable
import com.renralio.mob.data.sessionDesktops
import com.renralio.mob.notify.Notifier
import com.renralio.mob.notify.WatchService
import com.renralio.mob.stream.LiveQuality
import com.renralio.mob.stream.LiveSession
import com.renralio.mob.stream.LiveState
import com.renralio.mob.stream.LiveStatus
import com.renralio.mob.stream.StreamSession
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import okhttp3.OkHttpClient

/** App state: the saved machines, which one is active, its API client and
 *  stores, and a watcher per usable machine. */
class AppState(context: Context) : ViewModel(), MachineEvents {

    /**
     * The application context is kept instead of the passed one because the ViewModel can outlive
     * an activity. Every store and service below receives this same context.
     */
    private val appContext = context.applicationContext
    /**
     * The "mob" file holds the machine list, the active machine id, the "session.<id>" entries and
     * the backgroundWatch flag. ChatStore receives it as well.
     */
    private val prefs = context.getSharedPreferences("mob", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Tokens are read here either by address id through SecretStore.token or by a machine's
     * tokenKey.
     */
    internal val secrets = SecretStore(appContext)

    /**
     * loadMachines runs during construction and reads secrets. Kotlin initializes properties in
     * declaration order, so secrets must stay declared above this line.
     */
    internal val _machines = MutableStateFlow(loadMachines())
    val machines: StateFlow<List<Machine>> = _machines

    /**
     * The saved id is kept only if a machine with that id still exists. Otherwise the first
     * machine is used, or null when the list is empty. This relies on _machines being initialized
     * above.
     */
    private val _activeMachineId = MutableStateFlow(
        prefs.getString("activeMachine", null)?.takeIf { id -> _machines.value.any { it.id == id } }
            ?: _machines.value.firstOrNull()?.id,
    )
    val activeMachineId: StateFlow<String?> = _activeMachineId

    /**
     * Recomputed on every read, so it always matches the current list and id. It is null when no
     * machine has the active id.
     */
    val activeMachine: Machine? get() = _machines.value.find { it.id == _activeMachineId.value }

    /** Whether the active machine's last health check succeeded. */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected
    /**
     * Null after every activate until a probe succeeds. connectDesktop returns early while it is
     * null.
     */
    internal val _health = MutableStateFlow<Health?>(null)
    val health: StateFlow<Health?> = _health
    /**
     * Holds the pairing message or the readable text of the last failed probe. It is null while
     * healthy or when no machine is active.
     */
    private val _healthError = MutableStateFlow<String?>(null)
    val healthError: StateFlow<String?> = _healthError
    /**
     * The polling loop started by activate. Each activate cancels it before starting a new one, so
     * only the active machine is polled.
     */
    private var healthJob: Job? = null
    /**
     * Each store receives markNeedsPairing as its callback, so a rejected token in any store flags
     * the machine the same way.
     */
    val chat = ChatStore(viewModelScope, prefs, ::markNeedsPairing, SqliteHistory(appContext))
    val desktops = DesktopStore(viewModelScope, ::markNeedsPairing)
    val files = FileTransferStore(appContext, viewModelScope, ::markNeedsPairing)

    // The live desktop stream; connected only while a screen uses it (see
    // retainDesktop)
    val stream = StreamSession(appContext)
    /**
     * Typed as LiveSession for the UI. setLiveQuality compares it by identity with stream before
     * it reconnects.
     */
    val live: StateFlow<LiveSession> = MutableStateFlow(stream)
    /** Number of screens currently using the desktop stream. */
    internal var desktopUsers = 0

    // Client for the active machine; replaced whenever the active machine
    // changes
    var apiClient: ApiClient = clientFor(activeMachine)
        private set
    val notifier = Notifier(appContext)

    /** One watcher per usable machine, keyed by machine id. */
    private val watchers = mutableMapOf<String, MachineWatcher>()
    /**
     * Ids whose watcher socket last reported live. activate reads it to set chat.live. An id is
     * removed whenever its watcher is stopped or rerouted.
     */
    private val liveMachines = mutableSetOf<String>()
    /**
     * Socket state per machine for the UI. A missing key means no report yet, not down.
     */
    internal val _routeUp = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val routeUp: StateFlow<Map<String, Boolean>> = _routeUp
    /** Ids of sessions waiting on an answer, per machine. */
    private val _waiting = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    /** Total waiting sessions across all machines. */
    private val _waitingCount = MutableStateFlow(0)
    /**
     * Kept as its own flow so collectors need not sum the map. setWaiting recomputes it after
     * every change.
     */
    val waitingCount: StateFlow<Int> = _waitingCount
    /** Queued work per machine, as reported by its watcher. */
    private val _queued = MutableStateFlow<Map<String, Int>>(emptyMap())
    val queued: StateFlow<Map<String, Int>> = _queued

    // Defaults on; persisted in prefs
    private val _backgroundWatch = MutableStateFlow(prefs.getBoolean("backgroundWatch", true))
    val backgroundWatch: StateFlow<Boolean> = _backgroundWatch

    /** True while the app is in the foreground. */
    var foreground = false

    /** Bumped to ask the UI to show the chat; a counter, so a repeated
     *  request still registers. */
    private val _showChat = MutableStateFlow(0)
    val showChat: StateFlow<Int> = _showChat

    /** The full-screen Live view over the active thread. Closing it forgets
     *  the control intent, so the next open starts watching. */
    private val _showLiveView = MutableStateFlow(false)
    val showLiveView: StateFlow<Boolean> = _showLiveView
    fun openLiveView() { _showLiveView.value = true }
    fun closeLiveView() {
        live.value.setControl(false)
        _showLiveView.value = false
    }

    /** Unpair warning for the UI; cleared by dismissUnpairWarning. */
    internal val _unpairWarning = MutableStateFlow<String?>(null)
    val unpairWarning: StateFlow<String?> = _unpairWarning
    fun dismissUnpairWarning() { _unpairWarning.value = null }

    /**
     * activate runs first so that the client and stores are attached before syncWatchers starts
     * watchers whose events call into them.
     */
    init {
        activate()
        syncWatchers()
        // Follow the open conversation
        viewModelScope.launch { chat.currentId.collect { id -> if (id != null) chat.loadCollab() } }
        // The live stream follows a conversation switch when desktops are per conversation
        viewModelScope.launch { chat.currentId.filterNotNull().collect(DesktopFollowCollector(this@AppState)) }
        // Only one exact Error detail counts as "waiting for a desktop". The string compared here
        // must match the one noDesktop sets, so changing either text stops the revival.
        desktops.onChange = { d ->
            // A desktop that starts running for the open conversation revives a
            // stream that gave up waiting for it
            val s: LiveState = stream.state.value
            if (desktopUsers > 0 && d.sessionId == chat.currentId.value && d.state == "running" &&
                s.status == LiveStatus.Error &&
                s.detail == "No desktop yet — it starts with the conversation's first turn") {
                connectDesktop()
            }
        }
    }

    /** Updates one machine's waiting set and republishes the total. */
    private fun setWaiting(machine: String, update: (Set<String>) -> Set<String>) {
        // The map is replaced rather than mutated so that the StateFlow emits. For example,
        // {a:[s1]} with machine b updated to [s2] becomes {a:[s1], b:[s2]}, and the count becomes
        // 2.
        _waiting.value = _waiting.value + (machine to update(_waiting.value[machine].orEmpty()))
        _waitingCount.value = _waiting.value.values.sumOf { it.size }
    }

    /** Loads the saved machines, flagging every address without a stored
     *  token as needing pairing (and saving the list if any was flagged). */
    private fun loadMachines(): List<Machine> {
        // A missing preference gives an empty list through orEmpty.
        val stored = prefs.getString("machines", null)?.let(::decodeMachines).orEmpty()
        var flagged = false
        val list = stored.map { m ->
            val addresses = m.addresses.map { a ->
                val ok = a.needsPairing == true ||
                    secrets.get(SecretStore.token(a.id)) != null
                if (!ok) flagged = true
                if (ok) a else a.copy(needsPairing = true)
            }
            m.copy(addresses = addresses)
        }
        // The list is written back only when an address was flagged, so a normal start leaves
        // prefs untouched.
        if (flagged) saveMachines(list)
        return list
    }

    private fun saveMachines(list: List<Machine>) {
        prefs.edit().putString("machines", gson.toJson(list)).apply()
    }

    /**
     * Null when nothing is stored under the machine's tokenKey.
     */
    private fun token(m: Machine) = secrets.get(m.tokenKey)

    /** Whether `m` can talk to its server right now: it is not flagged for
     *  pairing and has a stored token. */
    private fun usable(m: Machine?): Boolean =
        m != null && m.needsPairing != true && token(m) != null

    /** Client for an arbitrary machine (the list badge watches every
     *  server, not just the active one). */
    fun clientFor(m: Machine?) = ApiClient(m?.mobdUrl ?: "", m?.let { token(it) })

    /**
     * Rewires everything to the current active machine. It persists the id, replaces apiClient,
     * reattaches the chat, file and desktop stores, restarts health polling and reconciles the
     * stream. It runs after every change of the active id and after every save of the active
     * machine.
     */
    private fun activate() {
        val m = activeMachine
        prefs.edit().putString("activeMachine", m?.id).apply()
        apiClient = clientFor(m)
        val canTalk = usable(m)
        _health.value = null
        _isConnected.value = false
        // With no machine there is no error. An unusable machine shows the pairing message. A
        // usable one starts with no error until the first probe sets one.
        _healthError.value =
            if (m == null) null
            else if (!canTalk) "This device needs to be paired again" else null
        chat.attach(apiClient, m?.id ?: "", enabled = canTalk, historyKey = m?.serverId)
        // Live only if this machine's watcher socket is already up; set after attach, which resets it
        chat.live = canTalk && m?.id in liveMachines
        // File transfers get a client only while the machine is usable
        files.attach(if (canTalk) apiClient else null, m?.id ?: "")
        // sessionDesktops starts false. checkHealthNow reattaches the desktop store with the value
        // the server reports.
        desktops.attach(apiClient, machine = m?.id ?: "", enabled = false)
        // Poll health every 30 seconds while the machine is usable
        healthJob?.cancel()
        healthJob =
            if (canTalk) {
                viewModelScope.launch {
                    while (isActive) {
                        // The probe runs before the delay, so a newly active machine is checked at
                        // once.
                        checkHealthNow()
                        delay(30_000)
                    }
                }
            } else {
                null
            }
        // A desktop open on the previous machine must not carry over; switching
        // to a usable one while a screen is open re-attaches to it
        if (desktopUsers > 0 && canTalk) connectDesktop() else stream.disconnect()
    }

    fun selectMachine(id: String) {
        // Reselecting the machine that is already active does nothing, so polling and the stream
        // are not restarted.
        if (id == _activeMachineId.value) return
        _activeMachineId.value = id
        activate()
    }

    /** Adds or replaces a machine, persists the list, and returns its id. */
    fun saveMachine(m: Machine): String {
        val currentList = _machines.value
        // A replaced machine keeps its position in the list. A new id is appended at the end.
        val list =
            if (currentList.any { it.id == m.id }) currentList.map { if (it.id == m.id) m else it }
            else currentList + m
        _machines.value = list
        saveMachines(list)
        // The machine becomes active if nothing was active. If it already is the active machine,
        // activate runs again so that its new route, token or flag takes effect.
        if (_activeMachineId.value == null || m.id == _activeMachineId.value) {
            _activeMachineId.value = m.id
            activate()
        }
        // Watchers are resynced after every save, so a changed URL, token or pairing flag restarts
        // or stops this machine's watcher.
        syncWatchers()
        return m.id
    }

    /** Removes a machine: a best-effort unpair on its server, then its tokens,
     *  saved session and chat history. */
    fun deleteMachine(id: String) {
        // The unpair needs the tokens, so it runs before they are deleted below. unpairAddresses
        // reads them synchronously and only then launches the request.
        val victim = _machines.value.find { it.id == id }
        victim?.let { unpairAddresses(it, it.addresses) }
        val list = _machines.value.filterNot { it.id == id }
        // A removed machine contributes no badge, and its old answer state
        // would otherwise linger if the id were ever reused
        setWaiting(id) { emptySet() }
        saveMachines(list)
        // Looked up before _machines is replaced, so it finds the same machine as victim.
        val removed = _machines.value.find { it.id == id }
        _machines.value = list
        // Each address token is deleted. If the id matched no machine, only the token stored under
        // the id itself is deleted.
        removed?.addresses?.forEach { a -> secrets.delete(SecretStore.token(a.id)) }
            ?: secrets.delete(SecretStore.token(id))
        prefs.edit().remove("session.$id").apply()
        // History is keyed by serverId when the machine has one, and by machine id otherwise.
        // markNeedsPairing uses the same key.
        chat.forget(removed?.serverId ?: id)
        if (id == _activeMachineId.value) {
            // The first remaining machine becomes active, or none when the list is empty.
            _activeMachineId.value = list.firstOrNull()?.id
            activate()
        }
        syncWatchers()
    }

    /** HTTP client used for pairing. */
    internal val pairingHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Pairs with the server behind [link], into [existing] when given.
     *  Fails with the server's message. */
    fun pair(link: PairLink, deviceName: String, existing: Machine?): Deferred<Unit> =
        viewModelScope.async { pairAndSave(link, deviceName, existing) }

    /** Switches a machine to one of its addresses and makes it active. */
    fun selectRoute(machine: String, address: String) {
        // An unknown machine or address id does nothing.
        val m = _machines.value.find { it.id == machine } ?: return
        if (m.addresses.none { it.id == address }) return
        // If the machine already uses that address, it is only made active.
        if (m.address?.id == address) { selectMachine(machine); return }
        val rerouted = m.copy(route = address)
        Log.add("${m.name}: using ${rerouted.mobdUrl}")
        // The old route's live state no longer applies. The new watcher reports its own.
        _routeUp.value = _routeUp.value - machine
        liveMachines.remove(machine)
        // The mobdUrl changes, so the resync in saveMachine stops the old watcher and starts a new
        // one. If the machine was already active, saveMachine has already run activate and
        // selectMachine then does nothing.
        saveMachine(rerouted)
        selectMachine(machine)
    }

    /** Removing an address costs only that address's credential; other
     *  bindings on this machine keep their keys. The last one is deleteMachine. */
    fun removeAddress(machine: String, address: String) {
        val m = _machines.value.find { it.id == machine } ?: return
        // A machine with one address or none is deleted completely instead.
        if (m.addresses.size < 2) { deleteMachine(machine); return }
        unpairAddresses(m, m.addresses.filter { it.id == address })
        // Only this address's token is removed. The machine's other addresses keep theirs.
        secrets.delete(SecretStore.token(address))
        _routeUp.value = _routeUp.value - machine
        liveMachines.remove(machine)   // gone, not down — the event may never come
        // If the removed address was the current route, route becomes null.
        saveMachine(m.copy(
            addresses = m.addresses.filter { it.id != address },
            route = m.route.takeIf { it != address },
        ))
    }

    /** Best-effort server-side unpair at every given address that holds a
     *  usable token. Used by deleteMachine and removeAddress. */
    private fun unpairAddresses(m: Machine, addresses: List<MachineAddress>) {
        // Addresses that are flagged, or whose token is missing or blank, are skipped. For
        // example, three addresses where one is flagged and one has no token produce one target.
        val targets = addresses.mapNotNull { a ->
            val t = secrets.get(SecretStore.token(a.id))
            if (a.needsPairing == true || t.isNullOrBlank()) null else a.url to t
        }
        // No targets means no coroutine is launched.
        if (targets.isEmpty()) return
        // The request is not awaited, and callers delete tokens right away. That is why the
        // url/token pairs are collected before the launch.
        viewModelScope.launch {
            unpairAddresses(targets, m) }
    }

    /** Editing a machine (name + the addresses' labels shown in the drawer)
     *  — labels are keyed by address id. Label text is trimmed, and blank
     *  means unlabeled. */
    fun saveEdits(machine: String, name: String, labels: Map<String, String>) {
        // An unknown machine id saves nothing.
        val m = _machines.value.firstOrNull { it.id == machine } ?: return
        saveMachine(
            m.copy(
                name = name,
                addresses =
                    m.addresses.map { a ->
                        labels[a.id]?.let {
                            // An address missing from labels keeps its label. A present label is
                            // trimmed, and a whitespace-only label becomes null.
                            a.copy(label = it.trim().takeIf { l -> l.isNotEmpty() }) } ?: a }))
    }

    /** Flags a machine as needing pairing after a rejected token, unless it is
     *  already flagged or its token changed since the failing call. */
    fun markNeedsPairing(id: String, token: String?) {
        // Runs in a coroutine, so the machine and its token are read when it runs, not when it is
        // called.
        viewModelScope.launch {
            val m = _machines.value.firstOrNull { it.id == id } ?: return@launch
            // A call that ran with an older token says nothing about the
            // current one
            if (m.needsPairing == true || this@AppState.token(m) != token) return@launch
            Log.error("${m.name}: This device needs to be paired again")
            chat.forget(m.serverId ?: m.id)
            // saveMachine reactivates the machine if it is active and resyncs the watchers. That
            // stops this machine's watcher, because it is no longer usable.
            saveMachine(m.withNeedsPairing(true))
        }
    }

    /** One watcher per usable machine. Watchers whose machine is gone,
     *  unusable, re-pointed or holding a different token are stopped. */
    private fun syncWatchers() {
        val current = _machines.value.associateBy { it.id }
        // A watcher survives only if its machine is still usable, has the same mobdUrl and holds
        // the same token. Any other case stops it.
        watchers.entries.removeAll { (id, w) ->
            val gone = if (current[id]?.let(::usable) == true &&
                current[id]?.mobdUrl == w.machine.mobdUrl) token(current[id]!!) != w.client.token else true
            if (gone) {
                // Stopping a watcher also clears its live flag and route entry, so the UI shows no
                // stale socket state.
                w.job.cancel()
                liveMachines.remove(id)
                _routeUp.value = _routeUp.value - id
            }
            gone
        }
        // Starts watchers for usable machines that have none, including machines whose watcher was
        // just stopped. A changed token or URL therefore restarts the watcher.
        current.values.forEach { m ->
            if (m.id !in watchers && usable(m)) {
                watchers[m.id] = MachineWatcher(m, clientFor(m), viewModelScope, this)
            }
        }
        // Whether any machine is usable may have just changed, and the service depends on that.
        updateBackgroundService()
    }

    fun setBackgroundWatch(on: Boolean) {
        _backgroundWatch.value = on
        prefs.edit().putBoolean("backgroundWatch", on).apply()
        updateBackgroundService()
    }

    /** Keeps the watch service running while background watching is on and
     *  some machine is usable; it is only started from the foreground. */
    fun updateBackgroundService() {
        // With watching on but no usable machine, the service is stopped. With a usable machine,
        // it is started only in the foreground.
        val watching = _backgroundWatch.value && _machines.value.any(::usable)
        if (watching) {
            // In the background nothing happens here: the service is neither started nor stopped.
            if (foreground) WatchService.start(appContext)
        } else {
            WatchService.stop(appContext)
        }
    }

    /** Open a machine's session from a notification deep link. */
    fun openChat(machineId: String, sessionId: String?) {
        // A notification pointing at a machine that no longer exists is ignored.
        if (_machines.value.none { it.id == machineId }) return
        selectMachine(machineId)
        sessionId?.let { chat.open(it) }
        // Incremented even when the chat is already showing, so collectors always see a new value.
        _showChat.value++
    }

    /**
     * True only when the app is in the foreground on the active machine with this exact session
     * open. Such sessions get no notification.
     */
    private fun isOpen(m: Machine, s: Session) =
        foreground && m.id == _activeMachineId.value && chat.currentId.value == s.id

    // ---- watcher events ----

    override fun onSeed(m: Machine, sessions: List<Session>) {
        // The machine's waiting set is replaced wholesale from the watcher's initial list.
        setWaiting(m.id) { sessions.filter { it.waiting == true }.map { s -> s.id }.toSet() }
    }

    override fun onSession(m: Machine, s: Session, before: Session?) {
        // The session id is added or removed according to its current waiting flag.
        setWaiting(m.id) { set ->
            if (s.waiting == true) set + s.id else set - s.id
        }
        // Feed the store only for the active machine — it holds one server
        if (m.id == _activeMachineId.value) {
            chat.applySession(s)
        }
        // Only transitions notify. Going from not waiting to waiting posts a question unless the
        // session is open. Going from waiting to not waiting clears the notification through
        // answered.
        if (s.waiting == true && before?.waiting != true) {
            if (!isOpen(m, s)) notifyQuestion(m, s)
        } else if (s.waiting != true && before?.waiting == true) {
            notifier.answered(m, s)
        }
        // The finished notification is posted only when the previous status was busy according to
        // Status.busy and the new one is succeeded or failed.
        if ((s.status == "succeeded" || s.status == "failed") &&
            Status.busy(before?.status) && !isOpen(m, s)) {
            notifier.finished(m, s, s.status == "failed")
        }
    }

    /** Shows the latest pending question of this session as a notification. */
    private fun notifyQuestion(machine: Machine, session: Session) {
        Log.add("${machine.name}: “${session.displayTitle}” is waiting for you")
        viewModelScope.launch {
            // Uses a client for this machine rather than apiClient, because the session may belong
            // to a machine that is not active.
            val client = clientFor(machine)
            // If the fetch fails, the notification is still posted, with no question.
            val fresh = runCatching { client.api.getSession(session.id) }
                .onFailure { e -> if (e.isUnauthorized()) markNeedsPairing(machine.id, client.token) }
                .getOrNull()
            // findLast picks the most recent pending question. The total waiting count across all
            // machines is passed along.
            notifier.question(machine, session, fresh?.questions?.findLast { it.isPending }, _waitingCount.value)
        }
    }

    /** Answers a question from a notification action. Takes a machine id
     *  because the question may belong to a machine other than the active one. */
    suspend fun answerFromNotification(
        machine: String,
        session: String,
        task: String,
        question: String,
        answer: String?,
        approved: Boolean?,
    ) {
        // An unknown machine returns silently, with no failure notification.
        val m = _machines.value.find { it.id == machine } ?: return
        if (!usable(m)) {
            notifier.answerFailed(m, session, "This device needs to be paired again")
            return
        }
        val client = clientFor(m)
        runCatching {
            val body = AnswerQuestionRequest(
                answer = answer?.ifEmpty { null },
                approved = approved)
            // A non-2xx response becomes an exception carrying mobd's error text, or "HTTP <code>"
            // without one. onFailure therefore handles both cases.
            client.api.answerQuestion(task, question, body).orThrow()
        }
            .onSuccess {
                // The log shows the answer text or, when there is none, "approved" or "denied"
                // from the approved flag.
                Log.add("answered from notification: ${answer ?: if (approved == true) "approved" else "denied"}")
                notifier.answered(m, session)
                // Refresh the open chat so the answered question clears
                if (m.id == _activeMachineId.value) {
                    chat.refreshAll()
                }
            }
            .onFailure { e ->
                Log.add("notification answer failed: ${e.readable()}")
                notifier.answerFailed(m, session, e.readable())
                // client.token is the token this call used, so markNeedsPairing ignores the
                // failure if the token has changed since.
                if (e.isUnauthorized()) markNeedsPairing(m.id, client.token)
            }
    }

    override fun onDeleted(m: Machine, id: String) {
        // The session leaves the waiting badge whichever machine it belongs to.
        setWaiting(m.id) { it - id }
        if (m.id == _activeMachineId.value) chat.removeSession(id)
    }

    override fun onReset(m: Machine) {
        // Only the active machine's stores are refreshed. Resets from other machines are ignored.
        if (m.id != _activeMachineId.value) return
        chat.refreshAll()
        desktops.refresh()
    }

    override fun onDesktopEvent(m: Machine, e: DesktopEvent) {
        // DesktopStore holds only the active machine, so desktop events from other machines are
        // dropped.
        if (m.id != _activeMachineId.value) return
        when (e) {
            is DesktopEvent.Desktop -> desktops.applyDesktop(e.info)
            is DesktopEvent.Memory -> desktops.applyMemory(e.info)
            is DesktopEvent.Disk -> desktops.applyDisk(e.info)
        }
    }

    override fun onUnauthorized(m: Machine, token: String?) {
        markNeedsPairing(m.id, token)
    }

    override fun onQueue(m: Machine, queued: Int) {
        // The latest count for each machine replaces the previous one.
        _queued.value = _queued.value + (m.id to queued)
    }

    override fun onLive(m: Machine, live: Boolean) {
        // liveMachines is what activate consults later, when this machine becomes active.
        if (live) liveMachines.add(m.id) else liveMachines.remove(m.id)
        _routeUp.value = _routeUp.value + (m.id to live)
        // Coming back live, re-pull what the chat and drawer missed while the
        // socket was down
        if (m.id == _activeMachineId.value) {
            // Comparing with the previous chat.live means that only a down-to-up transition
            // triggers a refresh, not repeated live reports.
            val wasLive = chat.live
            chat.live = live
            if (live && !wasLive) {
                chat.refreshAll()
                desktops.refresh()
            }
        }
    }

    // Turn options are kept in memory only; "turn." keys left in prefs are
    // removed
    private val _turnPrefs = MutableStateFlow<Map<String, String>>(emptyMap())
    val turnPrefs: StateFlow<Map<String, String>> = _turnPrefs

    init {
        val editor = prefs.edit()
        // Every stored "turn." key is removed at startup. Turn options therefore never survive a
        // restart.
        prefs.all.keys.filter { it.startsWith("turn.") }.forEach { editor.remove(it) }
        editor.apply()
    }

    fun setTurnPref(key: String, value: String?) {
        val k = "turn.$key"
        // A null or empty value removes the key.
        _turnPrefs.value = if (value.isNullOrEmpty()) _turnPrefs.value - k
            else _turnPrefs.value + (k to value)
    }

    /** Drops the machine's runner choice and that runner's model and effort
     *  options. */
    fun clearTurnPrefs(machine: String, runnerKey: String) {
        // Removes the runner choice under the machine key, and the model and effort under the
        // runner key.
        _turnPrefs.value = _turnPrefs.value - listOf(
            "turn.$machine.runner", "turn.$runnerKey.model", "turn.$runnerKey.effort")
    }

    override fun onCollab(m: Machine, r: CollabRequest) {
        // Only the active machine's collaboration requests reach the chat.
        if (m.id == _activeMachineId.value) chat.applyCollab(r)
    }

    // Server settings changed — bump the tick and re-check health
    private val _settingsTick = MutableStateFlow(0)
    val settingsTick: StateFlow<Int> = _settingsTick

    override fun onSettings(m: Machine) {
        // Settings changes on machines that are not active are ignored.
        if (m.id != _activeMachineId.value) return
        // The tick tells collectors to reload. checkHealth re-probes so that capability changes
        // are picked up.
        _settingsTick.value++
        checkHealth()
    }

    /**
     * A random UUID, so new machine ids do not collide with existing ones.
     */
    fun newMachineId(): String = UUID.randomUUID().toString()

    /** Reference count of screens showing the live desktop: the stream
     *  connects with the first and disconnects with the last. */
    fun retainDesktop() {
        // Post-increment, so the connect happens only on the transition from 0 to 1. For example,
        // a second screen retaining the desktop goes from 1 to 2 and does not reconnect.
        if (desktopUsers++ == 0) connectDesktop()
    }
    fun releaseDesktop() {
        // Pre-decrement, so the stream disconnects only when the count drops from 1 to 0.
        if (--desktopUsers == 0) stream.disconnect()
    }

    /** Drops the desktop stream and forgets which desktop it showed. */
    fun disconnectDesktop() {
        stream.disconnect()
        liveDesktopKey = null   // so the next connectDesktop is not swallowed as "same desktop"
    }

    /** Key of the desktop the stream shows: the machine id, plus the session
     *  id when the server runs a desktop per session. */
    private var liveDesktopKey: String? = null

    /** (Re)attach the desktop stream to the active machine, unless it is
     *  already connecting or connected to the same desktop. */
    fun connectDesktop() {
        // With no active machine, or an unusable one, the stream is left as it is.
        val m = activeMachine ?: return
        if (!usable(m)) return
        // Nothing is known about the server before its first health check
        val h = _health.value ?: return
        // A server without the stream capability gets the unavailable message instead of a
        // connection.
        if (!h.supports("stream")) {
            stream.unavailable("Update mobd on the office computer to use the live desktop")
            return
        }
        // With a desktop per session, the stream follows the open conversation
        val sid = if (!h.sessionDesktops) null
        else chat.currentId.value ?: run { noDesktop(); return }
        // For example, machine m1 with open session s7 gives the key "m1/s7". Without per-session
        // desktops the key is just "m1".
        val key = if (sid != null) "${m.id}/$sid" else m.id
        val state = stream.state.value
        // Skipped when the same key is already Connecting or Connected. Any other status, such as
        // Error, reconnects.
        if (!(liveDesktopKey == key &&
                (state.status == LiveStatus.Connecting || state.status == LiveStatus.Connected))) {
            liveDesktopKey = key
            val metrics = appContext.resources.displayMetrics
            val size = metrics.widthPixels to metrics.heightPixels
            val quality = LiveQuality.of(m.liveQuality)
            // Records which transport connected, so the next connect reads it back through
            // liveWebSocket.
            stream.onTransport = { t -> rememberTransport(m.id, t) }
            // Capability flags come from the stored Health. The trailing callback flags this
            // machine through markNeedsPairing.
            stream.connect(apiClient, quality, h.supports("streamResize"), size,
                preferWebSocket = m.liveWebSocket == true, sessionId = sid,
                audio = h.supports("streamAudio"), ice = h.supports("streamIce")) {
                markNeedsPairing(m.id, apiClient.token)
            }
        }
    }

    // No desktop for this conversation yet; forgetting the key lets the next
    // connect try again
    private fun noDesktop() {
        // Clearing the key means a later connectDesktop for this conversation is not skipped as
        // the same desktop.
        liveDesktopKey = null
        stream.unavailable("No desktop yet — it starts with the conversation's first turn")
    }

    /** Probe the active machine's health once. */
    fun checkHealth() {
        // Launches one probe outside the polling loop, for example after onSettings.
        viewModelScope.launch { checkHealthNow() }
    }

    private suspend fun checkHealthNow() {
        // The client is captured before the request so that a machine switch during it can be
        // detected by reference.
        val client = apiClient
        val machine = activeMachine
        // An unusable machine is never probed. The pairing message is set only when a machine
        // exists.
        if (!usable(machine)) {
            _isConnected.value = false
            _health.value = null
            if (machine != null) _healthError.value = "This device needs to be paired again"
            return
        }
        try {
            val h = client.api.getHealth()
            // The active machine changed while the probe was in flight
            if (client !== apiClient) {
                return
            }
            // Read before storing the new value, so only the first success after activate counts
            // as the first probe.
            val firstProbe = _health.value == null
            _health.value = h
            val collaboration = h.supports("agentCollaboration")
            // Collaboration state is reloaded only when the capability actually changes.
            if (collaboration != chat.collaboration) {
                chat.collaboration = collaboration
                chat.loadCollab()
            }
            // Logs only on the transition into connected, not on every poll.
            if (!_isConnected.value) {
                Log.add(
                    "${activeMachine?.name}: connected, runners ${h.runners.orEmpty().joinToString { it.name }}"
                )
            }
            // The server can answer and still report not ok, in which case isConnected stays
            // false.
            _isConnected.value = h.ok
            _healthError.value = null
            // The desktop store is reattached with the server's sessionDesktops flag. machine is
            // non-null here because usable checked it.
            desktops.attach(client, machine = machine!!.id, enabled = h.sessionDesktops)
            // connectDesktop waits for health, so the first probe connects a
            // desktop screen that is already open
            if (firstProbe && desktopUsers > 0) connectDesktop()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so cancelling healthJob ends the loop instead of being
            // recorded as a failed check.
            throw e
        } catch (e: Exception) {
            // Failures from a client that is no longer active are dropped, so they do not
            // overwrite the new machine's state.
            if (client !== apiClient) {
                return
            }
            // Log a failure only when it changes, not on every tick
            if (_healthError.value != e.readable()) {
                Log.error("${activeMachine?.name}: health check failed: ${e.readable()}")
            }
            _isConnected.value = false
            _health.value = null
            _healthError.value = e.readable()
            // Only an unauthorized failure flags the machine. Other errors keep it usable, and
            // polling continues.
            if (e.isUnauthorized()) markNeedsPairing(machine!!.id, client.token)
        }
    }

    /** True while the desktop drawer is open; always starts closed. */
    private val _showDesktopDrawer = MutableStateFlow(false)
    val showDesktopDrawer: StateFlow<Boolean> = _showDesktopDrawer
    /**
     * Flips the drawer flag. Nothing else in this class reads it.
     */
    fun toggleDesktopDrawer() { _showDesktopDrawer.value = !_showDesktopDrawer.value }

    /** Remembers per machine whether the live desktop last used the WebSocket
     *  transport. */
    private fun rememberTransport(id: String, transport: String) {
        // Any transport other than "WebSocket" is stored as null rather than false.
        val ws = if (transport == "WebSocket") true else null
        val m = _machines.value.find { it.id == id } ?: return
        // An unchanged value writes nothing.
        if (m.liveWebSocket == ws) return
        val updated = _machines.value.map { if (it.id == id) it.copy(liveWebSocket = ws) else it }
        // Saved directly rather than through saveMachine, so a transport change triggers no
        // activate and no watcher resync.
        _machines.value = updated; saveMachines(updated)
    }

    /** Saves a machine's live quality and, if its desktop is on screen,
     *  reconnects the stream at the new quality. */
    fun setLiveQuality(id: String, quality: LiveQuality) {
        // An unknown machine id does nothing.
        val m = _machines.value.find { it.id == id } ?: return
        // The quality is stored in its wire form and read back through LiveQuality.of on the next
        // connect.
        val updated = _machines.value.map { if (it.id == id) it.copy(liveQuality = quality.wire) else it }
        _machines.value = updated
        saveMachines(updated)
        // Reconnect only when this machine's desktop is the one on screen;
        // otherwise the quality applies to the next connect
        if (id != _activeMachineId.value || desktopUsers == 0) return
        // The current control flag is passed as takeover, so a user who was controlling the
        // desktop keeps control after the reconnect.
        val control = stream.state.value.control
        stream.reconnecting()
        val h = _health.value
        val sid = if (!h.sessionDesktops) null
        else chat.currentId.value ?: run { noDesktop(); return }
        val metrics = appContext.resources.displayMetrics
        // Capability checks compare with true, so a missing Health counts as no support.
        stream.connect(apiClient, quality, h?.supports("streamResize") == true,
            metrics.widthPixels to metrics.heightPixels, control = control,
            preferWebSocket = m.liveWebSocket == true, sessionId = sid,
            audio = h?.supports("streamAudio") == true,
            ice = h?.supports("streamIce") == true) { markNeedsPairing(id, apiClient.token) }
    }
}
