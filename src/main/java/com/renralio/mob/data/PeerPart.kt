package com.renralio.mob.data

/**
 * A peer part to submit: another session's conversation packed for sending.
 */
data class PeerPart(
    val senderId: String?,
    val name: String,
    /** One-line pack label. */
    val label: String,
    val body: String,
    /** Optional context; null when absent. */
    val context: String? = null,
)
