/*
 * Renders one settings row per option of the agent called name, and edits free-form values in a
 * single shared dialog. AgentOptionRows reads each value through agentOptionValue and decides
 * whether the row is locked through agentOptionCanEdit. Every change, whether from a switch, a
 * choice or the dialog's Save, goes through agentOptionSave, which calls model.save with the key
 * "agents.<name>.<key>". Two remembered states drive the dialog: editing and text. The Edit button
 * sets text before editing, so the field opens filled with the current value.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renralio.mob.data.AgentOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One row per agent option. Booleans toggle inline, choices pick from a list, and the
 * rest open a text dialog. An option set on the computer is locked here. */
@Composable
fun AgentOptionRows(name: String, options: List<AgentOption>, model: MaintenanceModel) {
    val scope = rememberCoroutineScope()
    // Only one option can be edited at a time. When this is null, the dialog is hidden.
    var editing by remember { mutableStateOf<AgentOption?>(null) }
    // The dialog's draft text. It is shared by every option and is only reset when Edit is tapped.
    var text by remember { mutableStateOf("") }

    // Save, Cancel and dismissing the dialog all set editing back to null, which removes the
    // dialog on the next recomposition.
    editing?.let { option ->
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(option.label) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    option.help?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall)
                    }
                    // On Save the text is trimmed. A number option becomes a Double when it
                    // parses, so " 42 " saves 42.0 and "abc" saves the string "abc". An empty
                    // string is passed to save unchanged.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        label = { Text("Value") },
                        singleLine = true,
                        textStyle = LocalTextStyle.current.copy(
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (option.type == "number") {
                                KeyboardType.Decimal
                            } else {
                                KeyboardType.Uri
                            },
                        ),
                    )
                    Text(
                        "Empty goes back to the default.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val trimmed = text.trim()
                    val value: Any? = when (option.type) {
                        "number" -> trimmed.toDoubleOrNull() ?: trimmed
                        else -> trimmed
                    }
                    agentOptionSave(scope, model, name, option, value)
                    editing = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } },
        )
    }

    options.forEach { option ->
        val value = agentOptionValue(model, name, option)
        // A row is locked when the option is overridden, when config is missing or refuses the
        // key, or while the model is busy.
        val locked = !agentOptionCanEdit(model, name, option)
        // For an overridden option, this note replaces the help text in the row.
        val note = if (option.overridden == true) {
            "Set on the computer; change it there."
        } else {
            option.help
        }
        when {
            // The switch shows on only when the value is exactly true. A null, string or numeric
            // value shows it off.
            option.type == "bool" -> Row(verticalAlignment = Alignment.CenterVertically) {
                OptionLabel(option.label, note, Modifier.weight(1f))
                Switch(
                    checked = value == true,
                    onCheckedChange = { agentOptionSave(scope, model, name, option, it) },
                    enabled = !locked,
                )
            }

            // A choice option with null or empty choices falls through to the text-edit row below.
            option.type == "choice" && !option.choices.isNullOrEmpty() -> Column(
                verticalArrangement = Arrangement.Top,
            ) {
                // The choices are passed as value-to-label pairs, and the current value is
                // converted to text so it can be compared with them.
                Choice(
                    label = option.label,
                    value = AgentOption.text(value),
                    choices = option.choices.map { it.value to it.label },
                    enabled = !locked,
                    onChange = { agentOptionSave(scope, model, name, option, it) },
                )
                if (note != null) {
                    Text(
                        note,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    OptionLabel(option.label, note)
                    // A null or empty value is shown as "Not set".
                    val shown = AgentOption.text(value).orEmpty()
                    Text(
                        shown.ifEmpty { "Not set" },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    )
                }
                // The text is seeded from the current value before editing is set, so the dialog
                // never shows an earlier draft.
                TextButton(
                    onClick = {
                        text = AgentOption.text(value)
                        editing = option
                    },
                    enabled = !locked,
                ) { Text("Edit") }
            }
        }
    }
}

/**
 * For example, name "main" and option key "timeout" give "agents.main.timeout".
 */
private fun agentOptionKey(name: String, option: AgentOption): String =
    "agents.$name.${option.key}"

/**
 * If config has not loaded, this returns false, so every row stays locked until it arrives.
 */
private fun agentOptionCanEdit(model: MaintenanceModel, name: String, option: AgentOption): Boolean =
    option.overridden != true &&
        model.config?.canEdit(agentOptionKey(name, option)) == true &&
        !model.busy

/** The configured value, falling back to the option's own value when none is set. */
private fun agentOptionValue(model: MaintenanceModel, name: String, option: AgentOption): Any? {
    // A missing config, a missing agent entry or a stored null all fall back to option.value.
    val current = model.config?.values?.agents?.get(name)?.get(option.key)
    return current ?: option.value
}

private fun agentOptionSave(
    scope: CoroutineScope,
    model: MaintenanceModel,
    name: String,
    option: AgentOption,
    value: Any?,
) {
    // Each change sends a one-entry map. The coroutine runs on the composition's scope, so it is
    // cancelled if these rows leave composition before the save finishes.
    scope.launch { model.save(mapOf(agentOptionKey(name, option) to value)) }
}

@Composable
private fun OptionLabel(label: String, note: String?, modifier: Modifier = Modifier) {
    // The modifier lets the boolean row give the label weight 1, which pushes the switch to the
    // far edge.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        Text(label)
        if (note != null) {
            Text(
                note,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
