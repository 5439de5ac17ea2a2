/*
 * Handles pinch-zoom and pan for the live view outside control mode. It writes into scale and
 * offset states that LiveViewTap shares and resets on a double tap.
 */
package com.renralio.mob.ui.desktop

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LiveViewZoom(
    private val control: Boolean,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // In control mode no transform detector is installed, so zoom and pan stay fixed.
        if (control) return
        detectTransformGestures { _, pan, zoom, _ ->
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1.0f, 6.0f)
            // Keep the zoomed content within the view bounds.
            val maxX = (scale.floatValue - 1f) * size.width / 2f
            // The limit is half the extra size at the newly clamped scale. At scale 2 on a
            // 1000-px-wide view, x may range from -500 to 500.
            val maxY = (scale.floatValue - 1f) * size.height / 2f
            val targetX = (offset.value.x + pan.x).coerceIn(-maxX, maxX)
            val targetY = (offset.value.y + pan.y).coerceIn(-maxY, maxY)
            offset.value = Offset(targetX, targetY)
        }
    }
}
