/*
 * Fetches items[index] and passes it to contentType, returning whatever that gives, including
 * null.
 */
package com.renralio.mob.ui.chat

/** Maps a lazy list index to the content type of the item at that position. */
class ItemContentTypeByIndex(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
