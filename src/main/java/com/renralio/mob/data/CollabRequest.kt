/*
 * Models one request between two agents and sorts its status string against two fixed sets. Any
 * status outside the open set counts as ended, so every needsUser status is also ended, and an
 * unrecognised status is ended without needing the user.
 */
package com.renralio.mob.data

/**
 * A collaboration request between two agents. The user steps in when its
 * status is a [needsUser] one (interrupted / over_budget / expired).
 */
data class CollabRequest(
    val id: String,
    val exchangeId: String?,
    val from: String,
    val to: String,
    val fromName: String?,
    val toName: String?,
    val text: String?,
    val status: String,
    val result: String?,
    val thread: List<CollabNote>?,
    val createdAt: String?,
    val updatedAt: String?,
    val expiresAt: String?,
) {
    /** No longer in the exchange: the status is none of [OPEN_STATUSES]. */
    val ended: Boolean get() = status !in OPEN_STATUSES

    /** Stopped short of completion and waiting on the user to intervene. */
    val needsUser: Boolean get() = status in NEEDS_USER

    companion object {
        /**
         * Matches are exact and case-sensitive, so "Open" is not an open status.
         */
        val OPEN_STATUSES = setOf("open", "in_progress", "needs_clarification")
        val NEEDS_USER = setOf("interrupted", "over_budget", "expired")
    }
}
