/*
 * Gives the content type for a list position by passing items[index] to contentType.
 */
package com.renralio.mob.ui.chat

class SessionDrawerItemContentType15(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
