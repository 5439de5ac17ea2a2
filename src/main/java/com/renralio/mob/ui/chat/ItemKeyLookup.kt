/*
 * Maps a list index to the key function's result for the item at that index.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.data.TimelineItem

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<TimelineItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
