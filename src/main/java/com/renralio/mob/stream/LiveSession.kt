/*
 * Defines what a viewer can do with a running live share: watch connection state and active
 * modifiers through state flows, and send pointer, scroll, text and key input. Pixel scrolling is
 * optional, so implementations that support it override both scrollPixels and pixelScroll, and
 * callers should check pixelScroll first because the default scrollPixels drops its input.
 */
package com.renralio.mob.stream

import kotlinx.coroutines.flow.StateFlow

/**
 * A started live-share session.
 */
interface LiveSession {
    /**
     * Status, detail text, frame size and control grant.
     */
    val state: StateFlow<LiveState>

    /** Currently-active modifiers ([LiveKeys] XK values); empty = none. */
    val modifiers: StateFlow<Set<Int>>

    /** Absolute pointer position; [buttons] is the held button mask. */
    fun pointer(x: Int, y: Int, buttons: Int)

    /** A single click at a position. [button] is a [LiveKeys] button value. */
    fun click(x: Int, y: Int, button: Int = LiveKeys.BUTTON_LEFT)

    /** Scroll by integer units [dx]/[dy] at a position. */
    fun scroll(x: Int, y: Int, dx: Int, dy: Int)

    /** Scroll by pixels at a position. Does nothing unless overridden. */
    fun scrollPixels(x: Int, y: Int, dx: Float, dy: Float) {}

    /** Whether the session supports [scrollPixels]. */
    val pixelScroll: Boolean get() = false

    /** Type a character. */
    fun type(c: Char)

    /** Send a batch of text to the host. */
    fun typeText(text: String)

    /** Tap a single key by X11 keysym. */
    fun tapKey(keysym: Int)

    /** Flip a modifier's sticky latch by X11 keysym ([LiveKeys] XK_*). */
    fun toggleModifier(keysym: Int)

    /** Turn viewer input on or off. */
    fun setControl(on: Boolean)

    fun disconnect()
}
