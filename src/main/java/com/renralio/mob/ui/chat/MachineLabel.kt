/*
 * The label of a machine's entry in the drawer's machine list: its name, with the host its route
 * reaches below. Given as a composable lambda, for the slot of a NavigationDrawerItem.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.renralio.mob.data.Machine

/** The drawer label of [machine]. */
internal fun MachineLabel(machine: Machine): @Composable () -> Unit = {
    Column {
        Text(machine.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            Machine.host(machine.mobdUrl),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
