/*
 * Turns a listed folder or file into the Entry its row, menu and dialogs work with: the name, and
 * whether it is a folder.
 */
package com.renralio.mob.ui.files

import com.renralio.mob.data.RemoteFile
import com.renralio.mob.data.RemoteFolder

/** This folder as an [Entry]. */
fun RemoteFolder.toEntry(): Entry = Entry(name, folder = true)

/** This file as an [Entry]. */
fun RemoteFile.toEntry(): Entry = Entry(name, folder = false)
