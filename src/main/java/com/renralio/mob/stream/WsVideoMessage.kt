/*
 * One parsed binary message: presentation time, keyframe flag and payload.
 */
package com.renralio.mob.stream

data class WsVideoMessage(
    val pts: Long,
    val key: Boolean,
    /** Annex-B H.264; codec configuration is read from it rather than negotiated out of band. */
    val data: ByteArray,
)
