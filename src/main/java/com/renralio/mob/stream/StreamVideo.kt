/*
 * Compose wrapper that embeds the video view for a session.
 */
package com.renralio.mob.stream

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The Live View video surface: a TextureView whose GL renderer draws the session's video frames.
 * Detaches the renderer + session sink when it is released.
 */
@Composable
fun StreamVideo(session: StreamSession, modifier: Modifier = Modifier) {
    // The factory builds the view once per node; onRelease detaches it, so the sink and renderer
    // never outlive the view.
    AndroidView(
        factory = { ctx -> StreamTextureView(ctx, session) },
        modifier = modifier,
        onRelease = { it.detach() },
    )
}
