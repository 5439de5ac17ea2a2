/*
 * Opens a remote folder by joining its name onto the current path.
 */
package com.renralio.mob.ui.files

import androidx.compose.runtime.State

import com.renralio.mob.data.RemoteFolder
import com.renralio.mob.data.joinRemote
import com.renralio.mob.viewmodel.AppState

class OpenRemoteFolderAction(
    private val app: AppState,
    private val folder: RemoteFolder,
    private val pathState: State<String>,
) : () -> Unit {
    override fun invoke() {
        // pathState is read when invoked, so the newest path is joined.
        app.files.navigate(joinRemote(pathState.value, folder.name))
    }
}
