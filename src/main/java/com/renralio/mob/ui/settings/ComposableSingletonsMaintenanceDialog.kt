/*
 * Keeps fixed composable content for the maintenance screen's restart flow on one object, so each
 * lambda is created once and reused: button labels, a back icon and a warning text.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the maintenance dialog
internal object ComposableSingletonsMaintenanceDialog {
  internal val restartToApplyText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Restart to apply",
    )
  }
  /**
   * Has no RowScope receiver, so it can fill a plain content slot such as a dialog body. It warns
   * that the service drops out briefly and falls back to the last working settings.
   */
  internal val restartWarningText: @Composable () -> Unit = {
    Text(
      text = "It is unreachable for a few seconds. If it does not come back with the new settings, it goes back to the last ones that worked.",
    )
  }
  internal val restartText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Restart",
    )
  }
  /**
   * Two separate lambdas carry the same Cancel label, each a distinct instance.
   */
  internal val cancelRestartText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }
  internal val cancelOperationText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back",
    )
  }
  internal val restartMobdText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Restart mobd",
    )
  }
}
