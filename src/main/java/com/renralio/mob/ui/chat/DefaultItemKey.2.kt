/*
 * A key function that returns null for every item it receives.
 */
package com.renralio.mob.ui.chat

private object DefaultItemKey2 : (Any?) -> Any? {
    override fun invoke(index: Any?) = null
}
