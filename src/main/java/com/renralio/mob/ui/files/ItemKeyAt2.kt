/*
 * Looks up the item at an index and returns its key.
 */
package com.renralio.mob.ui.files

class ItemKeyAt2(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
