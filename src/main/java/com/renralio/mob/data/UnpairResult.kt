package com.renralio.mob.data

/** How removing this device from a server went. */
enum class UnpairResult { Removed, Unsupported, Failed }
