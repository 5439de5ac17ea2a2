/*
 * Every field is nullable, so readers must handle any value being absent.
 */
package com.renralio.mob.data

data class Delivery(
    val id: String?,
    val to: String?,
    val requestId: String?,
    val kind: String?,
    val text: String?,
)
