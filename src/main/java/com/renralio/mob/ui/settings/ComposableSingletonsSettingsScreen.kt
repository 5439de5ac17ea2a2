/*
 * Holds fixed pieces of settings-screen UI, mostly single text labels plus a top app bar and an
 * icon-and-text row. Each piece is wrapped once with composableLambdaInstance and exposed as a
 * typed composable function value. Callers pass these values into slots instead of writing inline
 * lambdas, so every composition receives the same instance. Values typed RowScope.() -> Unit fit
 * row-content slots such as Material3 button content, while values typed () -> Unit fit plain
 * slots such as a title or label. Only settingsTopAppBar refers to another member, settingsTitle.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Stateless composable lambdas of the settings screen, created once and shared across recompositions.
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal object ComposableSingletonsSettingsScreen {
  /**
   * The key identifies this lambda's group in the composition and differs for every entry here.
   * Tracked is false because the block captures nothing that can change, so the instance has
   * nothing to invalidate. The cast exposes the result as the plain function type that a slot
   * expects.
   */
  internal val settingsTitle: @Composable () -> Unit = composableLambdaInstance(
      key = 1710022882,
      tracked = false,
      block = @Composable { Text("Settings") },
  ) as @Composable () -> Unit

  /**
   * Its title slot takes settingsTitle, so the title text is defined in one place and the bar
   * reuses that same instance on every composition.
   */
  internal val settingsTopAppBar: @Composable () -> Unit = composableLambdaInstance(
      key = 143663646,
      tracked = false,
      block = @Composable {
        // The container colour is read from MaterialTheme each time the bar composes, so it
        // follows whatever colour scheme the nearest theme supplies rather than a fixed value.
        TopAppBar(
          title = settingsTitle,
          colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        )
      },
  ) as @Composable () -> Unit

  /**
   * Takes a RowScope receiver so it can be passed straight into a row-content slot such as a
   * button's; Text itself does not use the receiver.
   */
  internal val pairAgainButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -1270571572,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Pair again") },
  ) as @Composable RowScope.() -> Unit

  internal val editText: @Composable () -> Unit = composableLambdaInstance(
      key = -1123093211,
      tracked = false,
      block = @Composable { Text("Edit") },
  ) as @Composable () -> Unit

  internal val pairAgainOrAddAddressText: @Composable () -> Unit = composableLambdaInstance(
      key = 857949134,
      tracked = false,
      block = @Composable { Text("Pair again or add address") },
  ) as @Composable () -> Unit

  /**
   * Shares its wording and error colour with removeButtonText but has no RowScope receiver, so it
   * fits only plain slots. Changing one of the two leaves the other as it is.
   */
  internal val removeText: @Composable () -> Unit = composableLambdaInstance(
      key = 561906349,
      tracked = false,
      block = @Composable { Text(text = "Remove", color = MaterialTheme.colorScheme.error) },
  ) as @Composable () -> Unit

  internal val addMachineButton: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = 565839500,
      tracked = false,
      block = @Composable fun RowScope.() {
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the "Add machine" text beside it.
        Icon(imageVector = Icons.Filled.Add, contentDescription = null)
        // Puts an 8 dp gap between the icon and the label in the row; without it the two would
        // touch.
        Spacer(Modifier.width(8.dp))
        Text("Add machine")
      },
  ) as @Composable RowScope.() -> Unit

  internal val openLogButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -975082045,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Open log") },
  ) as @Composable RowScope.() -> Unit

  internal val openSourceLicencesButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -577192881,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Open source licences") },
  ) as @Composable RowScope.() -> Unit

  /**
   * A full sentence shown as plain text; having no RowScope receiver, it fits a plain slot rather
   * than button content.
   */
  internal val removeDescriptionText: @Composable () -> Unit = composableLambdaInstance(
      key = 1653868243,
      tracked = false,
      block = @Composable { Text("Removes it from this phone, and this phone from its device list. Chats stay on the office computer.") },
  ) as @Composable () -> Unit

  internal val removeButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -1474151349,
      tracked = false,
      block = @Composable fun RowScope.() { Text(text = "Remove", color = MaterialTheme.colorScheme.error) },
  ) as @Composable RowScope.() -> Unit

  /**
   * One of three separate Cancel labels, along with cancelRenameButtonText and
   * cancelSaveButtonText. They render the same text but are distinct instances with their own
   * keys, so editing one leaves the others unchanged.
   */
  internal val cancelButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -975594547,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Cancel") },
  ) as @Composable RowScope.() -> Unit

  internal val clearLocalCopyButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -1190864023,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Clear local copy") },
  ) as @Composable RowScope.() -> Unit

  internal val testConnectionButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -1138233371,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Test connection") },
  ) as @Composable RowScope.() -> Unit

  internal val whatsNewButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -760376278,
      tracked = false,
      block = @Composable fun RowScope.() { Text("What's new") },
  ) as @Composable RowScope.() -> Unit

  internal val openMobSettingsButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = 591456627,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Open Mob's settings") },
  ) as @Composable RowScope.() -> Unit

  internal val turnOnNotificationsButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = 654174125,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Turn on notifications") },
  ) as @Composable RowScope.() -> Unit

  internal val renameAddressText: @Composable () -> Unit = composableLambdaInstance(
      key = -366851729,
      tracked = false,
      block = @Composable { Text("Rename address") },
  ) as @Composable () -> Unit

  internal val renameButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = 1113606038,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Rename") },
  ) as @Composable RowScope.() -> Unit

  internal val cancelRenameButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -822315820,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Cancel") },
  ) as @Composable RowScope.() -> Unit

  internal val nameText: @Composable () -> Unit = composableLambdaInstance(
      key = -1044178186,
      tracked = false,
      block = @Composable { Text("Name") },
  ) as @Composable () -> Unit

  internal val officeComputerText: @Composable () -> Unit = composableLambdaInstance(
      key = -910591275,
      tracked = false,
      block = @Composable { Text("Office computer") },
  ) as @Composable () -> Unit

  /**
   * The trailing ellipsis is the single "…" character, not three full stops.
   */
  internal val addAddressButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -591138215,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Add address…") },
  ) as @Composable RowScope.() -> Unit

  internal val agentSettingsButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = 1230897202,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Agent settings") },
  ) as @Composable RowScope.() -> Unit

  /**
   * The label is the lowercase word mobd, exactly as written.
   */
  internal val mobdButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -884544535,
      tracked = false,
      block = @Composable fun RowScope.() { Text("mobd") },
  ) as @Composable RowScope.() -> Unit

  /**
   * Error-coloured like the other remove labels, with the colour taken from the current theme at
   * composition time.
   */
  internal val removeMachineButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -1489346672,
      tracked = false,
      block = @Composable fun RowScope.() { Text(text = "Remove machine", color = MaterialTheme.colorScheme.error) },
  ) as @Composable RowScope.() -> Unit

  internal val saveButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -1697746978,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Save") },
  ) as @Composable RowScope.() -> Unit

  /**
   * Pairs by name with saveButtonText; its text matches the other two Cancel labels, but it is a
   * separate instance with its own key.
   */
  internal val cancelSaveButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
      key = -1705745952,
      tracked = false,
      block = @Composable fun RowScope.() { Text("Cancel") },
  ) as @Composable RowScope.() -> Unit
}
