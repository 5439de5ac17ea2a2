/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

/** Told how creating or applying a session description went. */
public interface SdpObserver {
  void onCreateSuccess(SessionDescription desc);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
