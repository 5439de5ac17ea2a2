/*
 * User-facing notice that sound needs a WebRTC connection, not the current one.
 */
package com.renralio.mob.stream

private const val NO_WS_SOUND = "Sound plays only over a direct (WebRTC) connection; this connection carries the picture only."
