/*
 * What mobd's health route reports: whether it is ok, which optional features it implements and
 * which agent runners it offers.
 */
package com.renralio.mob.data

data class Health(
    val ok: Boolean,
    val features: List<String>?,
    val runners: List<Runner>?,
) {
    /** Whether the server lists the feature [name]; a missing list supports nothing. */
    fun supports(name: String): Boolean = features.orEmpty().contains(name)
}
