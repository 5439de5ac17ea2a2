/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

/** Constraints for an offer; the stand-in has none to honour. */
public class MediaConstraints {
  public MediaConstraints() {}
}
