/*
 * Renders one machine-list entry as a navigation drawer item for a lazy list index. It casts the
 * item to Machine and builds a label from it. Its click action is built from appState, the machine
 * and the shared query state. The item is never shown as selected, always uses MachineItemIcon,
 * and is inset 12dp on both sides.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renralio.mob.data.Machine
import com.renralio.mob.viewmodel.AppState

/** Item content for the machine list. */
class MachineItemContent(
  private val items: List<Any?>,
  private val appState: AppState,
  private val query: MutableState<String>,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Every entry in items must be a Machine, or this cast throws ClassCastException.
    val machine = items[index] as Machine
    // The click action is remembered per appState and machine; query is not a key.
    NavigationDrawerItem(
      label = MachineLabel(machine),
      selected = false,
      onClick = remember(appState, machine) { SwitchMachineAction(appState, machine, query) },
      modifier = Modifier.padding(horizontal = 12.dp),
      icon = MachineItemIcon,
    )
  }
}
