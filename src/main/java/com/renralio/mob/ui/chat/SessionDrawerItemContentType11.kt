/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.renralio.mob.ui.chat

class SessionDrawerItemContentType11(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
