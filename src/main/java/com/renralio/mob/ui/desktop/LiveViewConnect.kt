/*
 * Wraps AppState.connectDesktop as a no-argument callback, so each call asks for a desktop
 * connection.
 */
package com.renralio.mob.ui.desktop

import com.renralio.mob.viewmodel.AppState

internal class LiveViewConnect(private val appState: AppState) : Function0<Unit> {
    override operator fun invoke() {
        appState.connectDesktop()
    }
}
