/*
 * Function object that ignores its argument and always returns null.
 */
package com.renralio.mob.ui.chat

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
