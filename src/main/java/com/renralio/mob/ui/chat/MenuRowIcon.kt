/*
 * What a MenuRow shows at its start. Only vector icons so far.
 */
package com.renralio.mob.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector

/** The leading icon of a [MenuRow]. */
sealed interface MenuRowIcon {
    /** A Material vector icon. */
    data class Vector(val image: ImageVector) : MenuRowIcon
}
