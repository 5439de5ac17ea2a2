/*
 * Dismisses finished transfers other than r at once. If r is an upload, r itself is dismissed
 * after four seconds, whatever its state.
 */
package com.renralio.mob.ui.files

import com.renralio.mob.data.FileTransfer
import com.renralio.mob.viewmodel.AppState
import kotlinx.coroutines.delay

internal suspend fun dismissTransfers(mine: List<FileTransfer>, r: FileTransfer, app: AppState) {
                    mine.filter { it.state == "done" && it.id != r.id }
                        .forEach { app.files.dismiss(it.id) }
                    if (r.upload) {
                        // Keeps r visible briefly before it is dismissed.
                        delay(4_000)
                        app.files.dismiss(r.id)
                    }
                }
