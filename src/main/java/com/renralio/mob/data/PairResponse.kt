/*
 * Response shape with every field nullable.
 */
package com.renralio.mob.data

internal data class PairResponse(val serverId: String?, val clientId: String?, val token: String?)
