/*
 * Adapts AppState.closeLiveView into a no-argument callback that can serve as a click handler.
 */
package com.renralio.mob.ui.desktop

import com.renralio.mob.viewmodel.AppState

internal class LiveViewClose(private val appState: AppState) : Function0<Unit> {
    override operator fun invoke() {
        appState.closeLiveView()
    }
}
