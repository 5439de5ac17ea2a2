/*
 * A labelled pick from a short list: the row shows the label over the chosen entry's label, and a
 * tap opens a menu of every entry, the chosen one ticked. Picking the entry already chosen changes
 * nothing; any other pick goes to onChange with that entry's value.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One setting picked from [choices], given as value-to-label pairs. A [value] that matches none
 * of them is shown as it is, so a value set elsewhere still reads.
 */
@Composable
fun Choice(
    label: String,
    value: String?,
    choices: List<Pair<String, String>>,
    enabled: Boolean = true,
    onChange: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val shown = choices.firstOrNull { it.first == value }?.second ?: value.orEmpty()
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) { open = true }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(label)
                Text(
                    shown,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            choices.forEach { (v, l) ->
                DropdownMenuItem(
                    text = { Text(l) },
                    onClick = {
                        open = false
                        if (v != value) onChange(v)
                    },
                    leadingIcon = {
                        if (v == value) Icon(Icons.Filled.Check, null)
                        else Spacer(Modifier.size(24.dp))
                    },
                )
            }
        }
    }
}
