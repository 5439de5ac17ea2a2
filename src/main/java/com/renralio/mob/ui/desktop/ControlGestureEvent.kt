package com.renralio.mob.ui.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

// Waits for the next pointer event.
internal val controlGestureEvent: suspend AwaitPointerEventScope.() -> PointerEvent = {
    awaitPointerEvent()
}
