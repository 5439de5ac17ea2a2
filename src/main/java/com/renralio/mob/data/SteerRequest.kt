package com.renralio.mob.data

/** Request body carrying a new prompt to steer a run. */
data class SteerRequest(val prompt: String)
