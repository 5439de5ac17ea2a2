/*
 * Wraps an AppState as a function value, passing both arguments through unchanged.
 */
package com.renralio.mob.viewmodel

// Forwards to AppState.markNeedsPairing.
internal class ChatPairingRef(private val app: AppState) : (String, String?) -> Unit {
     override fun invoke(first: String, second: String?) {
        app.markNeedsPairing(first, second)
    }
}
