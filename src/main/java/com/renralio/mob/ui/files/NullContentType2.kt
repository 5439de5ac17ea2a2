/*
 * Another content-type function that gives null for every item.
 */
package com.renralio.mob.ui.files

object NullContentType2 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
