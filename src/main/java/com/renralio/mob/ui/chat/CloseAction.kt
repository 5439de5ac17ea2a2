/*
 * Forwards each invocation to the drawer's onClose callback, after a row has opened its
 * conversation.
 */
package com.renralio.mob.ui.chat

internal class CloseAction(
    private val onClose: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onClose()
    }
}
