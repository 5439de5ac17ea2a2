/*
 * Same index-to-item lookup as ItemKeyByIndex, except key may return null.
 */
package com.renralio.mob.ui.chat

class ItemKeyByIndexB(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
