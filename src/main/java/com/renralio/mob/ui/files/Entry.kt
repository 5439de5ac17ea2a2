/*
 * Pairs a name with a folder flag, compared by value.
 */
package com.renralio.mob.ui.files

data class Entry(val name: String, val folder: Boolean)
