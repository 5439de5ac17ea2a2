/*
 * Draws the lazy-list row at an index by passing its timeline item, the app state and the current
 * session runner to TimelineRow.
 */
package com.renralio.mob.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.renralio.mob.data.TimelineItem
import com.renralio.mob.viewmodel.AppState
import com.renralio.mob.viewmodel.ChatDetail

internal class ChatItemContent(
    private val items: List<TimelineItem>,
    private val appState: AppState,
    private val lastFooter: String?,
    private val detailState: State<ChatDetail?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The runner is null when the detail or its session is null, and only the item whose id
        // equals lastFooter gets the footer flag.
        TimelineRow(item, appState, detailState.value?.session?.runner, item.id == lastFooter)
    }
}
