/*
 * Stores the tapped entry in Compose state as the entry to delete.
 */
package com.renralio.mob.ui.files

import androidx.compose.runtime.MutableState

class SetDeletingEntry(private val deleting: MutableState<Entry?>) : (Entry) -> Unit {
    override fun invoke(it: Entry) {
        deleting.value = it
    }
}
