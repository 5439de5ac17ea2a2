/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.renralio.mob.ui.chat

class SessionDrawerItemKey10(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
