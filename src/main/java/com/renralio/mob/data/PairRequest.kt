/*
 * Request body holding an invite and a name.
 */
package com.renralio.mob.data

internal data class PairRequest(val invite: String, val name: String)
