/*
 * Turns an AppState into a two-argument function value; the arguments are forwarded as given.
 */
package com.renralio.mob.viewmodel

// Forwards to AppState.markNeedsPairing.
internal class FilesPairingRef(private val app: AppState) : (String, String?) -> Unit {
     override fun invoke(first: String, second: String?) {
        app.markNeedsPairing(first, second)
    }
}
