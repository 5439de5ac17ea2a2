/*
 * Pairs a name with a folder flag, compared by value, and usable only within its own source file.
 */
package com.renralio.mob.ui.files

private data class Entry(val name: String, val folder: Boolean)
