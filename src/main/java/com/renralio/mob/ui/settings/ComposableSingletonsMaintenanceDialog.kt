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
  internal val `lambda$_1434762098`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Restart to apply",
    )
  }
  /**
   * Has no RowScope receiver, so it can fill a plain content slot such as a dialog body. It warns
   * that the service drops out briefly and falls back to the last working settings.
   */
  internal val `lambda$_995929508`: @Composable () -> Unit = {
    Text(
      text = "It is unreachable for a few seconds. If it does not come back with the new settings, it goes back to the last ones that worked.",
    )
  }
  internal val `lambda$_651974172`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Restart",
    )
  }
  /**
   * Two separate lambdas carry the same Cancel label, each a distinct instance.
   */
  internal val `lambda$2025552674`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }
  internal val `lambda$1583313040`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
    )
  }
  internal val `lambda$1767026082`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back",
    )
  }
  internal val `lambda$2094920420`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Restart mobd",
    )
  }
}
