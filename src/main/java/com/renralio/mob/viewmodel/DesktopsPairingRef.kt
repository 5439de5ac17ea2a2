/*
 * Lets an AppState be passed where a (String, String?) -> Unit function is expected.
 */
package com.renralio.mob.viewmodel

// Forwards to AppState.markNeedsPairing.
internal class DesktopsPairingRef(private val app: AppState) : (String, String?) -> Unit {
     override fun invoke(first: String, second: String?) {
        app.markNeedsPairing(first, second)
    }
}
