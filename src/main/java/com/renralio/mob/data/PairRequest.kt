/*
 * Request body holding an invite and a name, visible only within this file.
 */
package com.renralio.mob.data

private data class PairRequest(val invite: String, val name: String)
