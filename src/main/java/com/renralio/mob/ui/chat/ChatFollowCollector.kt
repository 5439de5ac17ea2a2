/*
 * Updates a shared follow flag from each emitted triple of booleans.
 */
package com.renralio.mob.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class ChatFollowCollector(private val follow: MutableState<Boolean>) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) {
        val (allowFollow, userScrolling, atBottom) = value
        if (allowFollow && userScrolling) follow.value = false
        // This check runs second, so not being at the bottom sets follow to true even after a user
        // scroll has just cleared it.
        if (!atBottom) follow.value = true
    }
}
