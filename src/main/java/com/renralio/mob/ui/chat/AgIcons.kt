/*
 * The app's own icon picks, so rows that share a meaning share an icon.
 */
package com.renralio.mob.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons the chat uses by meaning rather than by shape. */
object AgIcons {
    /** A suggestion offered in place of what was typed. */
    val Star: ImageVector get() = Icons.Filled.Star
}
