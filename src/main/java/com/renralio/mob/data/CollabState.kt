/*
 * Snapshot of collaboration requests and a waiting count; either may be null.
 */
package com.renralio.mob.data

data class CollabState(val requests: List<CollabRequest>?, val waiting: Int?)
