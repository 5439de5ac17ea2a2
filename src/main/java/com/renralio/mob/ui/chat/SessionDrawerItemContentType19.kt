/*
 * Resolves a position to a content type by applying contentType to the item stored there.
 */
package com.renralio.mob.ui.chat

class SessionDrawerItemContentType19(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
