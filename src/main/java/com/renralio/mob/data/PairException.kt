package com.renralio.mob.data

import java.io.IOException

/** A pairing link that can't be used, with a message for the user. */
class PairException(message: String) : IOException(message)
