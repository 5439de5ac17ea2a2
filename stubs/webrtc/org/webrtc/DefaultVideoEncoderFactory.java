/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

/** Records the EGL context and encoder choices it was given; it encodes nothing. */
public class DefaultVideoEncoderFactory {
  final EglBase.Context eglContext;
  final boolean enableIntelVp8Encoder;
  final boolean enableH264HighProfile;

  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    this.eglContext = eglContext;
    this.enableIntelVp8Encoder = enableIntelVp8Encoder;
    this.enableH264HighProfile = enableH264HighProfile;
  }
}
