/*
 * One maintenance operation as mobd records it: its action, its state (running, done, rolled-back
 * or failed), the step it is on and, once ended, the version reached or the error.
 */
package com.renralio.mob.data

data class MaintenanceOp(
    val id: String,
    val action: String,
    val state: String,
    val step: String?,
    val version: String? = null,
    val error: String? = null,
) {
    val running: Boolean get() = state == "running"

    /** Ended in any way but done. */
    val failed: Boolean get() = !running && state != "done"
}
