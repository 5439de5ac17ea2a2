/*
 * Dismisses finished transfers other than receipt at once. If receipt is an upload, receipt itself
 * is dismissed after four seconds, whatever its state.
 */
package com.renralio.mob.ui.files

import com.renralio.mob.data.FileTransfer
import com.renralio.mob.viewmodel.AppState
import kotlinx.coroutines.delay

internal suspend fun dismissTransfers(mine: List<FileTransfer>, receipt: FileTransfer, app: AppState) {
                    mine.filter { it.state == "done" && it.id != receipt.id }
                        .forEach { app.files.dismiss(it.id) }
                    if (receipt.upload) {
                        // Keeps receipt visible briefly before it is dismissed.
                        delay(4_000)
                        app.files.dismiss(receipt.id)
                    }
                }
