/*
 * Keeps fixed composable content for the log screen on one object, so each lambda is created once
 * and the same instance is reused: a title, a back icon and two button labels.
 */
package com.renralio.mob.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the log dialog
internal object ComposableSingletonsLogDialog {
  internal val titleText: @Composable () -> Unit = {
    Text(
      text = "Log",
    )
  }
  /**
   * Back arrow with a spoken description for accessibility; AutoMirrored flips it in right-to-left
   * layouts.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back",
    )
  }
  internal val copyText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Copy",
    )
  }
  internal val clearText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Clear",
    )
  }
}
