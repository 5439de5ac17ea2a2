package com.renralio.mob.data

/** Tokens a task has used so far, as mobd reports them. */
data class Usage(val inputTokens: Long?, val outputTokens: Long?)
