/*
 * Task origin: kind is required, and the other fields default to null.
 */
package com.renralio.mob.data

data class TaskOrigin(
    val kind: String,
    val exchangeId: String? = null,
    val requests: List<String>? = null,
    val deliveries: List<Delivery>? = null,
)
