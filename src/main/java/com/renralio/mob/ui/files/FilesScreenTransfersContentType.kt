/*
 * Gives every transfer the same null content type for lazy lists.
 */
package com.renralio.mob.ui.files

import com.renralio.mob.data.FileTransfer

internal object FilesScreenTransfersContentType : (FileTransfer) -> Any? {
            override fun invoke(transfer: FileTransfer): Any? = null
        }
