/*
 * Maps a list index to the content type the given function reports for that item.
 */
package com.renralio.mob.ui.files

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items.get(i))
    }
}
