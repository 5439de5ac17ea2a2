/*
 * Puts the given entry into the renaming state, like SetRenamingEntry.
 */
package com.renralio.mob.ui.files

import androidx.compose.runtime.MutableState

class SetRenamingEntry2(private val renaming: MutableState<Entry?>) : (Entry) -> Unit {
    override fun invoke(it: Entry) {
        renaming.value = it
    }
}
