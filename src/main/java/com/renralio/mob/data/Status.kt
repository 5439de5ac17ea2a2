/*
 * Names the run-status strings and sorts them into finished and still-progressing groups.
 */
package com.renralio.mob.data

/**
 * The run-status values:
 * - [terminal]: succeeded, failed or cancelled; the run will not progress again.
 * - [busy]: queued or running; the run is still progressing.
 */
object Status {
    const val QUEUED = "queued"
    const val RUNNING = "running"
    const val SUCCEEDED = "succeeded"
    const val FAILED = "failed"
    const val CANCELLED = "cancelled"

    /**
     * A null or unrecognised status is neither terminal nor busy, so both checks return false.
     */
    fun terminal(status: String?): Boolean =
        status == SUCCEEDED || status == FAILED || status == CANCELLED

    fun busy(status: String?): Boolean = status == QUEUED || status == RUNNING
}
