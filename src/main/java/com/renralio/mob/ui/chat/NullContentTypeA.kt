package com.renralio.mob.ui.chat

/**
 * Ignores the item and always returns null as its content type.
 */
object NullContentTypeA : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
