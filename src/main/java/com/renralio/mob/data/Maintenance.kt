/*
 * Turns maintenance operation state into short display text and works out task counts and runner
 * lists, with no stored state.
 */
package com.renralio.mob.data

object Maintenance {
    /**
     * Maps step names to display words; an unknown step shows as Working.
     */
    private val steps = mapOf(
        "preparing" to "Preparing",
        "checking" to "Checking",
        "swapping" to "Installing",
        "restarting" to "Restarting",
        "rolling back" to "Going back",
    )

    /** One line describing an operation's recorded state. */
    fun text(op: MaintenanceOp): String = when (op.state) {
        "running" -> "${steps[op.step] ?: "Working"}…"
        "done" -> if (op.action == "upgrade") "Updated${op.version?.let { " to $it" }.orEmpty()}" else "Restarted"
        "rolled-back" -> "Went back to the previous ${if (op.action == "upgrade") "version" else "settings"}${op.error?.let { ": $it" }.orEmpty()}"
        else -> op.error ?: "Failed"
    }

    /** Running plus queued tasks. */
    fun busy(q: Queue?): Int = (q?.running.orEmpty()).size + (q?.queued.orEmpty()).size

    /**
     * For example, 1 gives "1 task running" and 2 gives "2 tasks running".
     */
    fun tasksText(n: Int): String = "$n task${if (n == 1) "" else "s"} running"

    /** The runner list after flipping `name`; null when none is left. */
    fun runners(current: List<String>, name: String, on: Boolean): List<String>? {
        // Turning on a name already present keeps the list as is, so no duplicates; turning off
        // removes its first occurrence.
        val next = if (on) (if (name in current) current else current + name) else current - name
        return next.ifEmpty { null }
    }
}
