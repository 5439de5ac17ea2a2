/*
 * Renders one remote-file row of a lazy list by index and wires its actions to file operations and
 * dialog state. Rename and delete only store the chosen file in the shared mutable states, and
 * whatever observes those states acts on them.
 */
package com.renralio.mob.ui.files

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renralio.mob.data.RemoteFile
import com.renralio.mob.data.joinRemote
import com.renralio.mob.viewmodel.AppState

internal class FilesScreenItemContent(
                private val items: List<RemoteFile>,
                private val manage: Boolean,
                private val app: AppState,
                private val renaming: MutableState<Entry?>,
                private val deleting: MutableState<Entry?>,
                private val context: Context,
            ) : @Composable (LazyItemScope, Int) -> Unit {
                @Composable
                override fun invoke(scope: LazyItemScope, index: Int) {
                    val f = items[index]
                    EntryRow(
                        entry = Entry(f.name, folder = false),
                        manage = manage,
                        onOpen = { app.files.openFile(joinRemote(app.files.path.value, f.name), f.name) },
                        onDownload = { app.files.download(joinRemote(app.files.path.value, f.name), f.name) },
                        onRename = { renaming.value = it },
                        onDelete = { deleting.value = it },
                        content = FileSizeRowContent(f, context),
                    )
                }
            }
