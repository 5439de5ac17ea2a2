/*
 * Adapts a per-file content-type function into an index-based lookup over a fixed list of remote
 * files.
 */
package com.renralio.mob.ui.files

import com.renralio.mob.data.RemoteFile

internal class FilesScreenItemContentType(
            private val contentType: (RemoteFile) -> Any?,
            private val items: List<RemoteFile>,
        ) : (Int) -> Any? {
            override fun invoke(index: Int): Any? = contentType(items[index])
        }
