package com.renralio.mob.data

/** mobd refused the token with a 401: the device needs pairing again. */
class UnauthorizedException : HttpStatusException(401, NEEDS_PAIRING)
