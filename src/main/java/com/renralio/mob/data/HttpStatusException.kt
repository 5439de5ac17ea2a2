package com.renralio.mob.data

import java.io.IOException

/** An HTTP answer that isn't a success, with its status [code] and a message for the user. */
open class HttpStatusException(val code: Int, message: String) : IOException(message)
