package com.renralio.mob.data

// The model and permission defaults: the offered models, the default model
// and effort, and the permission mode.
data class AgentSettings(
    val models: List<String> = emptyList(),
    val defaultModel: String = "",
    val defaultEffort: String = "",
    val permissions: String = "bypass",
)
