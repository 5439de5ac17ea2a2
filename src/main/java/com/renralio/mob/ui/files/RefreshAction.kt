/*
 * Adapts the store's refresh into a no-argument callback for UI events.
 */
package com.renralio.mob.ui.files

import com.renralio.mob.viewmodel.FileTransferStore

class RefreshAction(private val store: FileTransferStore) : () -> Unit {
    override fun invoke() {
        store.refresh()
    }
}
