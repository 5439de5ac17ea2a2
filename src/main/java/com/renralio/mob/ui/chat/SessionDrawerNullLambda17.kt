/*
 * Accepts any argument and returns null every time.
 */
package com.renralio.mob.ui.chat

object SessionDrawerNullLambda17 : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        return null
    }
}
