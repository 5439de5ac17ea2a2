/*
 * Callable wrapper that sends each no-argument call to the store's retry.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.viewmodel.ChatStore

internal class ChatRetryAction(private val chat: ChatStore) : Function0<Unit> {
    override fun invoke() {
        chat.retry()
    }
}
