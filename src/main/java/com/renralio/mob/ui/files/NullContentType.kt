/*
 * Content-type function that reports no type for any item: always null.
 */
package com.renralio.mob.ui.files

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
