package com.renralio.mob.data

/** An error body: the human `error` and its `code`. */
data class ErrorCodeBody(val error: String?, val code: String?)
