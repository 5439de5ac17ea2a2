/*
 * Names the agent runners mobd knows by their display labels, for rows that have only a runner's
 * wire name at hand. A runner missing here is shown under its wire name.
 */
package com.renralio.mob.ui.chat

/** Display label per runner name, the same names mobd's readiness checks use. */
val RUNNER_LABELS: Map<String, String> = mapOf(
    "codex" to "Codex",
    "claude" to "Claude Code",
    "pi" to "Pi",
    "opencode" to "OpenCode",
    "dsh" to "DeepSeek Harness",
)
