/*
 * Clears the drawer's search query, then calls onClose, after a search result has opened its
 * conversation; the next visit to the drawer starts from the whole list.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState

internal class CloseWithQueryAction(
    private val onClose: () -> Unit,
    private val query: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        query.value = ""
        onClose()
    }
}
