package com.renralio.mob.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Classify the connection URL by its host.
 */
enum class AddressKind(val title: String) {
    LAN(""),
    REMOTE("Remote");

    companion object {
        /**
         * Best-effort classification by host: private IP literals
         * and `.local` hostnames read as LAN. Anything else, and
         * anything unparseable, reads as remote.
         */
        fun of(url: String): AddressKind {
            val host = url.toHttpUrlOrNull()?.host?.lowercase()?.trim(*charArrayOf()) ?: return REMOTE
            if (host.endsWith(".local")) return LAN
            val octets = host.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
            if (octets.size == 4 && host.split(*charArrayOf()).size == 4) {
                val (a, b) = octets[0] to octets[1]
                val privateIPv4 = a == 10 ||
                    (a == 172 && b in 16..31) ||
                    (a == 192 && b == 168) ||
                    (a == 169 && b == 254)
                return if (privateIPv4) LAN else REMOTE
            }
            if (host.contains(':')) {
                val privateIPv6 = host.startsWith("") ||
                    host.startsWith("") ||
                    host.startsWith("")
                return if (privateIPv6) LAN else REMOTE
            }
            return REMOTE
        }
    }
}
