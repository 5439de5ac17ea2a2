/*
 * Loads older history each time true is emitted, unless the store already holds an error for
 * loading older items.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.viewmodel.ChatStore

import kotlinx.coroutines.flow.FlowCollector

internal class ChatOlderCollector(private val chat: ChatStore) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && chat.olderError.value == null) chat.loadOlder()
    }
}
