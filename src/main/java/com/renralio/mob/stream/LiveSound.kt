/*
 * Describes the Sound chip's states, from unavailable or absent, through off, starting and on, to
 * failure with a reason.
 */
package com.renralio.mob.stream

/**
 * What the Live view's Sound chip shows and does.
 */
sealed class LiveSound {
    /** Sound isn't available, with the reason. */
    data class Unavailable(val why: String) : LiveSound()

    /** Available but off. */
    data object Off : LiveSound()

    /** Turning on. */
    data object Starting : LiveSound()

    /** Live. */
    data object On : LiveSound()

    /** No sound on this transport. */
    data object None : LiveSound()

    /** The sound pipeline failed, with the reason. */
    data class Failed(val why: String) : LiveSound()

    /**
     * Starting counts as on, so the chip shows on while sound is still coming up.
     */
    val isOn: Boolean get() = this == On || this == Starting
}
