/*
 * Runs a maintenance action, then an optional update re-check, then a health refresh, so settings
 * state reflects the outcome.
 */
package com.renralio.mob.ui.settings

import androidx.compose.runtime.MutableState
import com.renralio.mob.data.ReleaseCheck
import com.renralio.mob.viewmodel.AppState

/**
 * Runs a maintenance action (passing the latest known release for upgrades),
 * re-checks for updates after an upgrade, and refreshes app health.
 */
internal suspend fun runMaintenanceAction(
    model: MaintenanceModel, action: String, upgrade: Boolean,
    appState: AppState,
    release: MutableState<ReleaseCheck?>, checking: MutableState<Boolean>,
) {
    // Only upgrades get a target version, and it is null when no release check has finished yet.
    model.run(action, if (upgrade) release.value?.latest else null)
    // Follows the run, so the re-check sees the upgraded state.
    if (upgrade) checkRelease(model, { checking.value = it }, { release.value = it })
    appState.checkHealth()
}
