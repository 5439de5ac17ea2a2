/*
 * Groups machine settings with optional agent details keyed by string and an optional list of
 * installed agents; the nested types describe the choices each agent offers and its install state.
 */
package com.renralio.mob.data

// Machine settings together with per-agent capabilities and installed agents.
data class SettingsInfo(
    val settings: MachineSettings,
    val agents: Map<String, AgentInfo>?,
    val installed: List<Installed>? = null,
) {
    /**
     * Every field may be null; efforts and agentModels hold the options an agent offers.
     */
    data class AgentInfo(
        val label: String?,
        val efforts: List<String>?,
        val agentDefaultModel: String?,
        val agentDefaultEffort: String?,
        val agentModels: List<String>? = null,
        val approvals: Boolean? = null,
    )

    /**
     * Only name and state are required; any state not matched below passes through unchanged as
     * its label.
     */
    data class Installed(
        val name: String,
        val label: String?,
        val state: String,
        val enabled: Boolean?,
        val detail: String?,
        val install: String?,
        val protocol: String? = null,
        val options: List<AgentOption>? = null,
    ) {
        /** Human-readable form of [state]; unknown states are shown as is. */
        val stateLabel: String
            get() = when (state) {
                "disabled" -> "Installed, not enabled"
                "error" -> "Not working"
                "missing" -> "Not installed"
                else -> state
            }
    }
}
