/*
 * Wraps a nullable list of sessions, so a null list stays distinct from an empty one.
 */
package com.renralio.mob.data

data class SessionsResponse(
    val sessions: List<Session>?
)
