/*
 * Keeps conversations per machine and session id in one map, and every method runs its whole read
 * or update inside a lock on that map. save creates or refreshes an entry and merges turns by task
 * id. load pages those turns by seq. remove, prune and clear drop entries. Each turn is stored
 * with an optional cursor string beside it.
 */
package com.renralio.mob.data

/** In-memory [HistoryStore]; nothing survives process death. */
class MemoryHistory : HistoryStore {
    /**
     * Turns are keyed by task id, so saving the same task again replaces its entry instead of
     * adding one.
     */
    private class Saved(var session: Session, var syncRev: Long,
                        val turns: LinkedHashMap<String, Pair<StoredTurn, String?>> = LinkedHashMap())

    private val data = LinkedHashMap<Pair<String, String>, Saved>()

    override suspend fun load(
        machine: String,
        id: String,
        before: Long?,
        limit: Int,
    ): SavedConversation? =
        synchronized(data) {
            val saved = data[machine to id] ?: return@synchronized null
            // The last `limit` turns in seq order, optionally only those before `before`.
            val all = saved.turns.values.sortedBy { it.first.task.seq ?: 0 }
            /**
             * With seqs 1 to 5, before set to 4 and limit 2, the page holds seqs 2 and 3.
             */
            val page = all
                .filter { before == null || (it.first.task.seq ?: 0) < before }
                .takeLast(limit)
            SavedConversation(
                saved.session,
                saved.syncRev,
                all.firstOrNull()?.first?.task?.seq,
                all.firstOrNull()?.second,
                page.map { it.first },
            )
        }

    override suspend fun list(machine: String): List<Session> =
        synchronized(data) {
            data.entries.filter { it.key.first == machine }.map { it.value.session }
        }

    override suspend fun save(
        machine: String,
        session: Session,
        syncRev: Long,
        turns: List<StoredTurn>,
        cursors: Map<String, String>,
        replace: Boolean,
        keep: Set<String>,
    ) {
        synchronized(data) {
            // This only creates a missing entry; the session and syncRev are overwritten below on
            // every call.
            val saved = data.getOrPut(machine to session.id) {
                Saved(session, syncRev)
            }
            // Cached copy without its messages.
            saved.session = session.copy(messages = null)
            saved.syncRev = syncRev
            // Clearing first leaves no cached rev that could block the incoming turns.
            if (replace) saved.turns.clear()
            // Rev-guarded: keep the cached turn when its rev is newer than the incoming one.
            for (turn in turns) {
                val old = saved.turns[turn.task.id]
                // On equal revs the incoming turn wins, and a null rev counts as 0.
                if (old != null && (old.first.task.rev ?: 0) > (turn.task.rev ?: 0)) continue
                // A turn saved without a new cursor keeps its previous one.
                saved.turns[turn.task.id] = turn to (cursors[turn.task.id] ?: old?.second)
            }
        }
    }

    override suspend fun remove(machine: String, id: String?) {
        synchronized(data) {
            // A null id removes every session of the machine.
            data.keys.removeAll { it.first == machine && (id == null || it.second == id) }
        }
    }

    override suspend fun prune(machine: String, ids: Set<String>) {
        // An empty set removes every session of the machine.
        synchronized(data) {
            // Drops this machine's cached sessions whose id is not in [ids].
            data.keys.removeAll { it.first == machine && it.second !in ids }
        }
    }

    override suspend fun clear() {
        synchronized(data) { data.clear() }
    }

    override suspend fun size(): Long =
        synchronized(data) {
            // The total is a count of JSON string characters, not bytes.
            data.values.sumOf { s ->
                // Counts serialized turn data only.
                s.turns.values.sumOf { ApiClient.gson.toJson(it.first).length.toLong() }
            }
        }
}
