/*
 * Puts the given entry into the deleting state, like SetDeletingEntry.
 */
package com.renralio.mob.ui.files

import androidx.compose.runtime.MutableState

class SetDeletingEntry2(private val deleting: MutableState<Entry?>) : (Entry) -> Unit {
    override fun invoke(it: Entry) {
        deleting.value = it
    }
}
