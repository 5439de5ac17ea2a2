package com.renralio.mob.data

/**
 * Agent option metadata; `value` stays dynamic.
 */
data class AgentOption(
    val key: String,
    val label: String,
    val help: String? = null,
    val type: String,
    val choices: List<Choice>? = null,
    val value: Any? = null,
    val restart: Boolean? = null,
    val overridden: Boolean? = null,
) {
    data class Choice(val value: String, val label: String)

    companion object {
        /**
         * Readable form of the dynamic value: whole numbers lose the
         * trailing `.0`, strings and booleans print as they are, and
         * anything else reads as empty.
         */
        fun text(v: Any?): String = when (v) {
            null -> ""
            is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
            is String, is Boolean -> v.toString()
            else -> ""
        }
    }
}
