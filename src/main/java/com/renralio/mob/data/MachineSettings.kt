package com.renralio.mob.data

/** The machine's agent settings and its default agent, with the revision they were read at. */
data class MachineSettings(
    val rev: Long,
    val defaultAgent: String,
    val agents: Map<String, AgentSettings>,
)
