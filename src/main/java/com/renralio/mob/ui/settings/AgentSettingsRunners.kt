/*
 * Saves the runner list under the key "runners" through maintenance.
 */
package com.renralio.mob.ui.settings

internal suspend fun saveRunners(maintenance: MaintenanceModel, next: List<String>) {
                    maintenance.save(mapOf("runners" to next))
                }
