/*
 * Maps an index to contentType(items[index]), so content types can be looked up by position.
 */
package com.renralio.mob.ui.chat

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
