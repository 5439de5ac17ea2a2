/*
 * Holds icon and label composables as lambdas that are created once when the object initializes,
 * so every caller shares the same instances instead of building new lambdas on each recomposition.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    /**
     * The BoxScope receiver lets this lambda be passed directly into a box-scoped content slot.
     */
    val chatsBadgeIcon: @Composable BoxScope.() -> Unit = { Icon(Icons.Filled.Menu, contentDescription = "Chats") }
    val newChatIcon: @Composable () -> Unit = { Icon(Icons.Filled.EditNote, contentDescription = "New chat") }
    /**
     * The RowScope receivers on the text labels match row-scoped slots, such as Material3 button
     * content.
     */
    val openSettingsText: @Composable RowScope.() -> Unit = { Text("Open Settings") }
    val retryText: @Composable RowScope.() -> Unit = { Text("Retry") }
    /**
     * This icon is fixed at 18.dp, while the other icons keep Icon's default size.
     */
    val dismissIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = "Dismiss", modifier = Modifier.size(18.dp)) }
    val closeDesktopText: @Composable RowScope.() -> Unit = { Text("Close desktop") }
    val showDesktopsText: @Composable RowScope.() -> Unit = { Text("Show desktops") }
}
