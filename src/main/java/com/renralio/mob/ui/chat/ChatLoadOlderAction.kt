/*
 * Callable wrapper that sends each no-argument call to the store's loadOlder.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.viewmodel.ChatStore

internal class ChatLoadOlderAction(private val chat: ChatStore) : Function0<Unit> {
    override fun invoke() {
        chat.loadOlder()
    }
}
