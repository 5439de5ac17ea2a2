/*
 * Holds one chat session's loaded state as flat lists of tasks, activities, questions and session
 * messages, and regroups them per task into StoredTurn values on demand. Incoming payloads are
 * folded in by merged, which either replaces everything or splices by task id. Paged loads go
 * through mergedTurns, which regroups both sides into turns, picks which copy of each task wins
 * and flattens the result back through of.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.Activity
import com.renralio.mob.data.Message
import com.renralio.mob.data.Question
import com.renralio.mob.data.Session
import com.renralio.mob.data.SessionDetail
import com.renralio.mob.data.Status
import com.renralio.mob.data.StoredTurn
import com.renralio.mob.data.Task

data class ChatDetail(
    val session: Session,
    val tasks: List<Task>,
    val activities: List<Activity>,
    val questions: List<Question>,
    val rev: Long? = null,
) {
    /**
     * This is the last task in list order, not the one with the highest seq.
     */
    val current: Task? get() = tasks.lastOrNull()
    val busy: Boolean get() = Status.busy(current?.status)

    /**
     * A null ids returns every task's turn. Messages, activities or questions whose taskId matches
     * no listed task are left out.
     */
    fun turns(ids: Set<String>? = null): List<StoredTurn> {
        val msgsByTask = (session.messages ?: emptyList()).groupBy { it.taskId }
        val acts = activities.groupBy { it.taskId }
        val qs = questions.groupBy { it.taskId }
        return tasks.filter { ids == null || it.id in ids }
            .map { StoredTurn(it, msgsByTask[it.id] ?: emptyList(),
                              acts[it.id] ?: emptyList(), qs[it.id] ?: emptyList()) }
    }

    /** seq of the oldest turn we have loaded, or null if there are none. */
    val oldestSeq: Long? get() = tasks.mapNotNull { it.seq }.minOrNull()

    companion object {
        /**
         * Merge a detail into `base`. A full payload replaces wholesale. An
         * incremental payload may carry only a few turns, so it's folded in
         * by task id and turns it didn't touch are kept.
         */
        fun merged(d: SessionDetail, base: ChatDetail?): ChatDetail {
            val newer = d.tasks ?: emptyList()
            // A null full counts as a full payload, as do a missing base and a different session
            // id.
            if (d.full != false || base == null || base.session.id != d.session.id) {
                return ChatDetail(d.session, newer, d.activities ?: emptyList(), d.questions ?: emptyList(), d.rev)
            }

            val merged = base.tasks.toMutableList()
            for (task in newer) {
                // Tasks already in base keep their position, and unseen ones go on the end.
                val i = merged.indexOfFirst { it.id == task.id }
                if (i >= 0) merged[i] = task else merged.add(task)
            }
            val newerIds = newer.map(Task::id).toSet()
            val mergedIds = merged.map(Task::id).toSet()

            // Items of tasks the payload carried are swapped for the fresh ones and laid out in
            // merged task order. Orphans from old follow at the end. With old a1,b1, fresh b2 and
            // merged tasks a,b, the result is a1,b2.
            fun <T> pick(old: List<T>, fresh: List<T>, key: (T) -> String): List<T> {
                val items = (old.filterNot { key(it) in newerIds } + fresh)
                    .groupBy(key)
                return merged.flatMap { items[it.id] ?: emptyList() } +
                        old.filterNot { key(it) in mergedIds }
            }

            // The payload's rev wins, and base.rev is kept only when the payload has none.
            return ChatDetail(
                session = d.session.copy(
                    messages = pick(base.session.messages ?: emptyList(),
                                    d.session.messages ?: emptyList(), Message::taskId)
                ),
                tasks = merged,
                activities = pick(base.activities, d.activities ?: emptyList(), Activity::taskId),
                questions = pick(base.questions, d.questions ?: emptyList(), Question::taskId),
                rev = d.rev ?: base.rev,
            )
        }

        fun of(session: Session, turns: List<StoredTurn>, rev: Long?) =
            ChatDetail(
                session = session.copy(messages = turns.flatMap { it.messages }),
                tasks = turns.map { it.task },
                activities = turns.flatMap { it.activities },
                questions = turns.flatMap { it.questions },
                rev = rev,
            )

        /**
         * Merge turns loaded from `from` into `base`, ordered by seq.
         *
         * A turn in `d` replaces the copy in `base` unless its `rev` is older;
         * turns that `base` doesn't know are taken only at or after `from`.
         * Everything else is kept from `base`.
         */
        fun mergedTurns(d: ChatDetail, base: ChatDetail?, from: Long): ChatDetail {
            val baseById = base?.tasks?.associateBy(Task::id) ?: emptyMap()
            val fresh = d.tasks.filter { task ->
                val known = baseById[task.id]
                // A missing rev counts as 0, and an equal rev still replaces. For an unknown task,
                // a missing seq counts as from. With from=10, an unknown seq 8 is dropped.
                if (known != null) (task.rev ?: 0L) >= (known.rev ?: 0L)
                else (task.seq ?: from) >= from
            }
            val replaced = fresh.map { it.id }.toSet()
            val prefix = base?.turns()?.filter { it.task.id !in replaced } ?: emptyList()
            // A missing seq sorts as 0, so it comes first. The result keeps base's rev, not d's.
            return of(d.session, (prefix + d.turns(replaced)).sortedBy { it.task.seq ?: 0L }, base?.rev)
        }
    }
}
