package com.renralio.mob.data

/** One piece of text in a message: plain when [session] is null, otherwise a mention of [session]. */
data class MentionSegment(val text: String, val session: Session? = null)
