/*
 * Ties a lifecycle observer to its owner so that leaving composition detaches the observer and it
 * does not outlive the UI that registered it.
 */
package com.renralio.mob.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes its lifecycle observer when disposed, via the
 * [DisposableEffectResult] returned by a `DisposableEffect` block.
 */
internal class RemoveObserverOnDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Uses the owner captured at construction, so the observer must be the one registered on
        // that owner's lifecycle.
        owner.lifecycle.removeObserver(observer)
    }
}
