/*
 * The icon of every entry in the drawer's machine list, built once and shared.
 */
package com.renralio.mob.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** A computer, for a machine entry. */
internal val MachineItemIcon: @Composable () -> Unit = { Icon(Icons.Filled.Computer, contentDescription = null) }
