/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

/** An ICE candidate; the stand-in gathers none, so none is ever made. */
public class IceCandidate {
  IceCandidate() {}
}
