/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

import android.opengl.EGL14;
import java.util.concurrent.atomic.AtomicInteger;

/** An EGL setup whose context is a plain token; no EGL display or context is made. */
public class EglBase {
  /** An RGB config with no alpha, for OpenGL ES 2. */
  public static final int[] CONFIG_PLAIN = {
    EGL14.EGL_RED_SIZE, 8,
    EGL14.EGL_GREEN_SIZE, 8,
    EGL14.EGL_BLUE_SIZE, 8,
    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
    EGL14.EGL_NONE
  };

  private static final AtomicInteger COUNT = new AtomicInteger();

  /** Stands for a shared EGL context; equal only to itself. */
  public static final class Context {
    private final int id;

    private Context(int id) {
      this.id = id;
    }

    @Override
    public String toString() {
      return "EglBase.Context#" + id;
    }
  }

  private final Context context;

  private EglBase(Context context) {
    this.context = context;
  }

  public static EglBase create() {
    return new EglBase(new Context(COUNT.incrementAndGet()));
  }

  public Context getEglBaseContext() {
    return context;
  }
}
