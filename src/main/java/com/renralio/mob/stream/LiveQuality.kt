/*
 * Lists the live quality tiers, each with its wire token, display label and hint.
 */
package com.renralio.mob.stream

/**
 * Live quality tier.
 */
enum class LiveQuality(val wire: String, val label: String, val hint: String) {
    Auto("auto", "Auto", "Starts at 720p and follows the connection, up to 1080p at 30 fps and 6 Mbps"),
    High("high", "High", "Starts sharp at 3 Mbps, then follows the connection, up to 1080p at 30 fps and 6 Mbps"),
    Low("low", "Low", "For slow or metered links: up to 720p at 15 fps and 1 Mbps");

    companion object {
        /**
         * An unknown or empty token falls back to Auto, so of("medium") returns Auto instead of
         * failing.
         */
        fun of(wire: String?) = entries.firstOrNull { it.wire == wire } ?: Auto
    }
}
