/*
 * Binds one remote file to a callback that starts its download through app.files.
 */
package com.renralio.mob.ui.files

import com.renralio.mob.data.RemoteFile
import com.renralio.mob.data.joinRemote
import com.renralio.mob.viewmodel.AppState

class DownloadFileAction(
    private val app: AppState,
    private val file: RemoteFile,
) : () -> Unit {
    override fun invoke() {
        app.files.download(joinRemote(app.files.path.value, file.name), file.name)
    }
}
