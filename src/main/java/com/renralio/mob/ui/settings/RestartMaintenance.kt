/*
 * Triggers a restart, suspending until the model's run call returns.
 */
package com.renralio.mob.ui.settings

/** Runs the restart action via the maintenance model. */
internal suspend fun restartMaintenance(model: MaintenanceModel) {
    model.run("restart")
}
