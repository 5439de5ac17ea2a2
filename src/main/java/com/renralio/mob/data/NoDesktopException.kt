package com.renralio.mob.data

import java.io.IOException

/** The conversation has no desktop yet. */
class NoDesktopException : IOException("No desktop yet — it starts with the conversation's first turn")
