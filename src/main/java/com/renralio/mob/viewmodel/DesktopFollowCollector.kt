/*
 * Ignores the emitted string values and uses each emission only as a trigger to recheck and
 * reconnect the desktop session.
 */
package com.renralio.mob.viewmodel

import com.renralio.mob.data.sessionDesktops
import kotlinx.coroutines.flow.FlowCollector

/** On every emitted value, reconnects the desktop session while desktops are in use
 *  and the current health reports session desktops. */
internal class DesktopFollowCollector(private val state: AppState) : FlowCollector<String> {
     override suspend fun emit(value: String) {
        // The user count is checked first, so health is not read while no desktops are in use.
        if (state.desktopUsers > 0 && state._health.value.sessionDesktops) {
            state.connectDesktop()
        }
    }
}
