package com.renralio.mob.ui.chat

/**
 * Fetches items[index] and applies contentType, same as ItemContentTypeByIndex.
 */
class ItemContentTypeByIndexB(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
