package com.renralio.mob.ui.chat

/**
 * Returns null content type for every item, including null ones.
 */
object NullContentTypeB : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
