/*
 * Adapts chat.cancel() into a no-argument callback usable as an event handler.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.viewmodel.ChatStore

internal class CancelAction(
    private val chat: ChatStore,
) : () -> Unit {
    override fun invoke() {
        chat.cancel()
    }
}
