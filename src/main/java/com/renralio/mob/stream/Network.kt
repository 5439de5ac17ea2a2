/*
 * Network path kinds, each with a display label for readouts.
 */
package com.renralio.mob.stream

enum class Network(val label: String) { LAN("LAN"), Tailscale("Tailscale"), Internet("Internet"), Relay("relay") }
