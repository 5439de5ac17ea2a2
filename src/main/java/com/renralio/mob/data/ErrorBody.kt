package com.renralio.mob.data

/** A server error body: `{"error": "...", "code": "..."}`. */
internal data class ErrorBody(val error: String?, val code: String? = null)
