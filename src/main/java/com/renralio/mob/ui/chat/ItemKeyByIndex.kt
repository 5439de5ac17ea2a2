/*
 * Fetches items[index] and applies key to it, so an out-of-range index throws from the list.
 */
package com.renralio.mob.ui.chat

/** Maps a lazy list index to the key of the item at that position. */
class ItemKeyByIndex(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
