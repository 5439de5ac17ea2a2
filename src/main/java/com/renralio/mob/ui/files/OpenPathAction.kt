/*
 * Turns a path string into a call to the store's navigate.
 */
package com.renralio.mob.ui.files

import com.renralio.mob.viewmodel.FileTransferStore

class OpenPathAction(private val store: FileTransferStore) : (String) -> Unit {
    override fun invoke(path: String) {
        store.navigate(path)
    }
}
