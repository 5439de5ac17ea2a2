/*
 * Callable wrapper that sends each no-argument call to toggleDesktopDrawer on the app state.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.viewmodel.AppState

internal class ToggleDesktopDrawerAction(private val appState: AppState) : Function0<Unit> {
    override fun invoke() {
        appState.toggleDesktopDrawer()
    }
}
