/*
 * Makes a machine the active one from the drawer's machine list and clears the search query, which
 * named conversations of the machine that was active before.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState

import com.renralio.mob.data.Machine
import com.renralio.mob.viewmodel.AppState

internal class SwitchMachineAction(
    private val appState: AppState,
    private val machine: Machine,
    private val query: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        query.value = ""
        appState.selectMachine(machine.id)
    }
}
