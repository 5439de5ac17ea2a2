package com.renralio.mob.data

/** An image mobd has stored; a task's attachments name it by [id]. */
data class Upload(val id: String)
