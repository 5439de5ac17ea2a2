/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;

/**
 * Holds a SurfaceTexture for a decoder to render into. Each frame-available notice is passed to
 * the listening sink as a frame of the set texture size, without pixels.
 */
public class SurfaceTextureHelper {
  final String threadName;
  private final SurfaceTexture surfaceTexture;
  private volatile VideoSink listener;
  private volatile int width;
  private volatile int height;
  private volatile boolean disposed;

  private SurfaceTextureHelper(String threadName) {
    this.threadName = threadName;
    // Detached from any GL context, since there is none.
    surfaceTexture = new SurfaceTexture(false);
    surfaceTexture.setOnFrameAvailableListener(t -> deliver());
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  public void setTextureSize(int textureWidth, int textureHeight) {
    if (textureWidth <= 0 || textureHeight <= 0) {
      throw new IllegalArgumentException("Texture size must be positive: " + textureWidth + "x" + textureHeight);
    }
    width = textureWidth;
    height = textureHeight;
  }

  public synchronized void startListening(VideoSink sink) {
    if (listener != null) throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
    listener = sink;
  }

  public synchronized void stopListening() {
    listener = null;
  }

  public synchronized void dispose() {
    if (disposed) return;
    disposed = true;
    listener = null;
    surfaceTexture.setOnFrameAvailableListener(null);
    surfaceTexture.release();
  }

  private void deliver() {
    VideoSink sink = listener;
    int w = width;
    int h = height;
    if (sink == null || disposed || w <= 0 || h <= 0) return;
    sink.onFrame(new VideoFrame(w, h, 0));
  }
}
