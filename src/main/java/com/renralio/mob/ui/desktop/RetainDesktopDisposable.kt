/*
 * Returned from a DisposableEffect so that AppState.releaseDesktop runs when the effect leaves
 * composition.
 */
package com.renralio.mob.ui.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.renralio.mob.viewmodel.AppState

public class RetainDesktopDisposable(private val appState: AppState) : DisposableEffectResult {
    override fun dispose() {
        appState.releaseDesktop()
    }
}
