package com.renralio.mob.data

/** One collab note. [at] is raw wire text. */
data class CollabNote(val from: String?, val kind: String?, val text: String?, val at: String?)
