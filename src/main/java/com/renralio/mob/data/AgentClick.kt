package com.renralio.mob.data

/** A click target: element id and its coordinates. */
data class AgentClick(val id: String, val x: Double, val y: Double)
