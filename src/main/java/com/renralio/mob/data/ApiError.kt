/*
 * Pairs mobd's error code, which may be null, with its message.
 */
package com.renralio.mob.data

data class ApiError(val code: String?, val message: String)
