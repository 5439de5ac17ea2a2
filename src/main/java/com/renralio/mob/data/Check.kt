package com.renralio.mob.data

/** Tri-state check result (✓/✗/unknown) with an optional detail. */
data class Check(val ok: Boolean, val unknown: Boolean?, val detail: String?)
