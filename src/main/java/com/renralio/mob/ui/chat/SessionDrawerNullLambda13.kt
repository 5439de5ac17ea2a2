/*
 * A function that discards its input and always yields null.
 */
package com.renralio.mob.ui.chat

object SessionDrawerNullLambda13 : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        return null
    }
}
