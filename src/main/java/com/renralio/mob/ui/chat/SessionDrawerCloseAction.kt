/*
 * Forwards each invocation to the wrapped onClose callback and adds nothing else.
 */
package com.renralio.mob.ui.chat

internal class SessionDrawerCloseAction(
    private val onClose: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        onClose()
    }
}
