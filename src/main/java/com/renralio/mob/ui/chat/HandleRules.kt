/*
 * The handle rules as the handle editor asks for them, on top of the shared collaboration logic in
 * data/Collab.kt: whether a handle can be claimed and which one to suggest.
 */
package com.renralio.mob.ui.chat

import com.renralio.mob.data.suggestHandle
import com.renralio.mob.data.validHandle

/** Checks and suggestions for an agent handle. */
object HandleRules {
    /** True when [handle] fits the handle shape and is neither all-hex nor reserved. */
    fun isValid(handle: String): Boolean = validHandle(handle)

    /**
     * A handle made from the conversation's [title], else from its parent's [parentName]; null
     * when neither gives a valid one.
     */
    fun suggest(title: String?, parentName: String?): String? =
        suggestHandle(title) ?: parentName?.let { suggestHandle(it) }
}
