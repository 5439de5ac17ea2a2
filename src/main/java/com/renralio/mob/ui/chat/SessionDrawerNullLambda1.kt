/*
 * A function that ignores its argument and always returns null.
 */
package com.renralio.mob.ui.chat

object SessionDrawerNullLambda1 : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        return null
    }
}
