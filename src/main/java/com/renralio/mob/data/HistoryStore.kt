/*
 * Local copy of conversations, per machine (the namespace) and session id: the session, the
 * revision it was synced at, and its turns with their paging cursors.
 */
package com.renralio.mob.data

interface HistoryStore {
    /** The newest [limit] turns with seq below [before] (all when null); null when nothing is kept. */
    suspend fun load(machine: String, id: String, before: Long?, limit: Int): SavedConversation?

    /** The sessions kept for [machine]. */
    suspend fun list(machine: String): List<Session>

    /** Stores [session] at [syncRev] with [turns]; [replace] drops the kept turns first. */
    suspend fun save(
        machine: String,
        session: Session,
        syncRev: Long,
        turns: List<StoredTurn>,
        cursors: Map<String, String>,
        replace: Boolean,
        keep: Set<String>,
    )

    /** Drops one session, or every session of [machine] when [id] is null. */
    suspend fun remove(machine: String, id: String? = null)

    /** Drops the sessions of [machine] that are not in [ids]. */
    suspend fun prune(machine: String, ids: Set<String>)

    suspend fun clear()

    /** How much the kept history takes. */
    suspend fun size(): Long
}
