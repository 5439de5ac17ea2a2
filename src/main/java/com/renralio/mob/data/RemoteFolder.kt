/*
 * Describes one remote folder by name and modified string, with no size.
 */
package com.renralio.mob.data

data class RemoteFolder(
    val name: String,
    val modified: String,
)
