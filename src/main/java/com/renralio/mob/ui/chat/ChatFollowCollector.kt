/*
 * Updates a shared follow flag from each emitted triple of booleans.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class ChatFollowCollector(private val follow: MutableState<Boolean>) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) {
        val (allowFollow, userScrolling, atBottom) = value
        if (allowFollow && userScrolling) follow.value = false
        // This check runs second, so reaching the bottom turns follow back on even during the user
        // scroll that got there.
        if (atBottom) follow.value = true
    }
}
