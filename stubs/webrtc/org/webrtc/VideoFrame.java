/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

/** A frame's size and rotation; it carries no pixels. */
public class VideoFrame {
  private final int width;
  private final int height;
  private final int rotation;

  VideoFrame(int width, int height, int rotation) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
  }

  /** The width once the frame is turned upright. */
  public int getRotatedWidth() {
    return rotation % 180 == 0 ? width : height;
  }

  /** The height once the frame is turned upright. */
  public int getRotatedHeight() {
    return rotation % 180 == 0 ? height : width;
  }
}
