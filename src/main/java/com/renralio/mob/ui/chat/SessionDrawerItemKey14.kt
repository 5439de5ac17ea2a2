/*
 * Gives the key for a list position by passing items[index] to key.
 */
package com.renralio.mob.ui.chat

class SessionDrawerItemKey14(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
