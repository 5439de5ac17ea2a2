/*
 * Holds fixed composable lambdas as object properties, so each one is built once and the same
 * instance is reused on every recomposition instead of a new lambda on each call.
 */
package com.renralio.mob.ui.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable contents used by the desktop screen.
internal object ComposableSingletonsDesktop {

    /**
     * The RowScope receiver lets this and okLabel be passed straight in as button content.
     */
    val reconnectLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reconnect", color = Color.White)
    }

    val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    val soundUnavailableText: @Composable () -> Unit = {
        Text(text = "Sound unavailable")
    }

    /**
     * The icons are tinted white and carry content descriptions for screen readers.
     */
    val keyboardIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Keyboard,
            contentDescription = "Keyboard",
            tint = Color.White
        )
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Close",
            tint = Color.White
        )
    }
}
