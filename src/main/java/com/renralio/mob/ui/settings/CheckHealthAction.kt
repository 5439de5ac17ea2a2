/*
 * Binds AppState's health check to the given instance as a no-argument callback.
 */
package com.renralio.mob.ui.settings

import com.renralio.mob.viewmodel.AppState

fun checkHealthAction(appState: AppState): () -> Unit =
    appState::checkHealth
