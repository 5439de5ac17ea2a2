/*
 * Resets the live view's shared zoom and pan on a double tap. It is the counterpart to
 * LiveViewZoom's pinch handler and works on the same scale and offset states.
 */
package com.renralio.mob.ui.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LiveViewTap(
    private val control: Boolean,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Like the zoom handler, this is skipped in control mode, so no tap detector is installed.
        if (control) return
        // Double tap resets zoom and pan.
        detectTapGestures(
            onDoubleTap = {
                scale.floatValue = 1.0f
                offset.value = Offset.Zero
            }
        )
    }
}
