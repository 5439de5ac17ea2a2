/*
 * Reply to a stream request: session, optional answer, picture size and audio status.
 */
package com.renralio.mob.stream

data class StreamAnswer(
    val session: String,
    val answer: String?,
    val width: Int,
    val height: Int,
    val audio: String? = null,
    val audioReason: String? = null,
)
