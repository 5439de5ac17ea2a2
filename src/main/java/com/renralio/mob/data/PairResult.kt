/*
 * Holds serverId, clientId and token, all non-null and compared by value.
 */
package com.renralio.mob.data

data class PairResult(val serverId: String, val clientId: String, val token: String)
