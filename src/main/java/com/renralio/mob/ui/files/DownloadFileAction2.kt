/*
 * Binds a fixed remote file to a no-argument callback that asks app.files to download it.
 */
package com.renralio.mob.ui.files

import com.renralio.mob.data.RemoteFile
import com.renralio.mob.data.joinRemote
import com.renralio.mob.viewmodel.AppState

class DownloadFileAction2(
    private val app: AppState,
    private val file: RemoteFile,
) : () -> Unit {
    override fun invoke() {
        app.files.download(joinRemote(app.files.path.value, file.name), file.name)
    }
}
