/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;

/**
 * A renderer that accepts frames between init() and release() and draws none of them: there is
 * no GL here.
 */
public class EglRenderer {
  final String name;
  private EglBase.Context sharedContext;
  private SurfaceTexture surface;
  private boolean initialized;
  private long framesReceived;

  public EglRenderer(String name) {
    this.name = name;
  }

  public synchronized void init(EglBase.Context sharedContext, int[] configAttributes, GlRectDrawer drawer) {
    if (initialized) throw new IllegalStateException(name + "Already initialized");
    if (drawer == null) throw new IllegalArgumentException("drawer == null");
    this.sharedContext = sharedContext;
    initialized = true;
  }

  public synchronized void createEglSurface(SurfaceTexture surfaceTexture) {
    if (surfaceTexture == null) throw new IllegalArgumentException("surfaceTexture == null");
    surface = surfaceTexture;
  }

  /** Counts the frame if the renderer is set up; it is never drawn. */
  public synchronized void onFrame(VideoFrame frame) {
    if (initialized && surface != null) framesReceived++;
  }

  public synchronized void release() {
    initialized = false;
    surface = null;
    sharedContext = null;
  }
}
