/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

/** A remote stream; the stand-in never announces one. */
public class MediaStream {
  MediaStream() {}
}
