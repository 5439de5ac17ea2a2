/*
 * Stores the tapped entry in Compose state as the entry to rename.
 */
package com.renralio.mob.ui.files

import androidx.compose.runtime.MutableState

class SetRenamingEntry(private val renaming: MutableState<Entry?>) : (Entry) -> Unit {
    override fun invoke(it: Entry) {
        renaming.value = it
    }
}
