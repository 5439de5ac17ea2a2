/*
 * Holds the integer codes that control-channel input uses for pointer buttons and non-printable
 * keys; printable characters need no entry.
 */
package com.renralio.mob.stream

/**
 * X11 keysym constants for control-channel input — values from
 * X11/keysymdef.h. Printable ASCII keysyms are the Latin-1 code point, so those
 * need no constant.
 */
object LiveKeys {
    // Pointer button bits.
    const val BUTTON_LEFT = 1
    /**
     * Button values are mask bits, so held buttons combine by OR: left and right together give 1
     * or 4, which is 5.
     */
    const val BUTTON_RIGHT = 4
    // Modifiers.
    const val XK_SHIFT_L = 0xFFE1
    const val XK_CONTROL_L = 0xFFE3
    const val XK_ALT_L = 0xFFE9
    const val XK_META_L = 0xFFE7
    // Function / navigation keys.
    const val XK_RETURN = 0xFF0D
    const val XK_BACKSPACE = 0xFF08
    const val XK_TAB = 0xFF09
    const val XK_ESCAPE = 0xFF1B
    const val XK_DELETE = 0xFFFF
    const val XK_LEFT = 0xFF51
    const val XK_UP = 0xFF52
    const val XK_RIGHT = 0xFF53
    const val XK_DOWN = 0xFF54
}
