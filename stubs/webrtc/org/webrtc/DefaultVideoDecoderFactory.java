/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

/** Names the EGL context decoders would draw on; it decodes nothing. */
public class DefaultVideoDecoderFactory {
  final EglBase.Context eglContext;

  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    this.eglContext = eglContext;
  }
}
