/*
 * Response shape with every field nullable, visible only within this file.
 */
package com.renralio.mob.data

private data class PairResponse(val serverId: String?, val clientId: String?, val token: String?)
