package com.renralio.mob.data

/** One plan entry. */
data class PlanItem(
    val text: String,
    val completed: Boolean?,
)
