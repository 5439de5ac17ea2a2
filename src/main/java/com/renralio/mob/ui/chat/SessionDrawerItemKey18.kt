/*
 * Resolves a position to a key by applying key to the item stored there.
 */
package com.renralio.mob.ui.chat

class SessionDrawerItemKey18(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
