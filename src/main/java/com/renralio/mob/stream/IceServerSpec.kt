package com.renralio.mob.stream

/**
 * One ICE server as the host describes it: a list of URLs plus optional
 * credentials.
 */
data class IceServerSpec(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
