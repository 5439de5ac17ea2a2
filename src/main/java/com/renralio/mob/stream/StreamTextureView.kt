/*
 * Renders session video into a TextureView. When the surface appears, it builds an EglRenderer on
 * the session's EGL context, wraps it in a sink registered with the session, and reports the view
 * size under a per-view key. Resizes report the new size again. Destruction or detach unregisters
 * the sink, releases the renderer and reports null.
 */
package com.renralio.mob.stream

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import java.util.UUID
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoSink

/** A TextureView hosting an [EglRenderer] fed by the session's video frames. */
@SuppressLint("ViewConstructor")
internal class StreamTextureView(
    context: Context,
    private val session: StreamSession,
) : TextureView(context), TextureView.SurfaceTextureListener {

    /**
     * Random per-instance key, so reports from different views never share a key.
     */
    private val key = UUID.randomUUID().toString()
    private var renderer: EglRenderer? = null
    private var sink: VideoSink? = null

    init {
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        detach() // release any prior surface state before re-attaching
        val r = object : EglRenderer(key) {}
        r.init(session.eglContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
        r.createEglSurface(surface)
        val s = VideoSink { frame -> r.onFrame(frame) }
        renderer = r
        sink = s
        session.addSink(s)
        session.reportView(key, width to height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        session.reportView(key, width to height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        detach()
        // Returning true lets the TextureView release the SurfaceTexture itself, since the
        // renderer is already released.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    /** Release the renderer + detach from the session so no frame is dispatched to a dead sink. */
    fun detach() {
        sink?.let(session::removeSink)
        sink = null
        renderer?.release()
        renderer = null
        // Passing null in place of a size reports that this view no longer has a surface.
        session.reportView(key, null)
    }
}
