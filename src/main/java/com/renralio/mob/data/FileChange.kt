/*
 * Holds one changed path and an optional change kind, which may be null.
 */
package com.renralio.mob.data

data class FileChange(val path: String, val kind: String?)
