/*
 * Maps a list index to the content-type function's result for the item at that index, which may be
 * null.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.data.TimelineItem

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<TimelineItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
