/*
 * Renders list item i as a folder row, casting it to RemoteFolder, so every index this is used for
 * must hold a folder. It builds an Entry marked as a folder and wires EntryRow to the open, rename
 * and delete callbacks.
 */
package com.renralio.mob.ui.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.renralio.mob.data.RemoteFolder
import com.renralio.mob.viewmodel.AppState

class FolderItemContent(
    private val items: List<*>,
    private val manage: Boolean,
    private val app: AppState,
    private val pathState: State<String>,
    private val renaming: MutableState<Entry?>,
    private val deleting: MutableState<Entry?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val folder = items.get(i) as RemoteFolder
        EntryRow(
            entry = Entry(folder.name, true),
            manage = manage,
            onOpen = remember(app, pathState, folder) { OpenRemoteFolderAction(app, folder, pathState) },
            onRename = remember { SetRenamingEntry(renaming) },
            onDelete = remember { SetDeletingEntry(deleting) },
            content = FolderEntryRowContent(folder),
        )
    }
}
