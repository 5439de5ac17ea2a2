package com.renralio.mob.ui.settings

/** Open-source credit: component name, license, link and an optional raw resource with the license text. */
data class Acknowledgement(val name: String, val license: String, val url: String, val text: Int? = null)
