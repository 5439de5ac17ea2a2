/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A received video track; it keeps its sinks, though no frame ever reaches them. */
public class VideoTrack extends MediaStreamTrack {
  private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

  VideoTrack() {}

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    sinks.add(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }
}
