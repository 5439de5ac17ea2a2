/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

import java.util.Map;

/** Stats entries by id. */
public class RTCStatsReport {
  private final Map<String, RTCStats> stats;

  RTCStatsReport(Map<String, RTCStats> stats) {
    this.stats = stats;
  }

  public Map<String, RTCStats> getStatsMap() {
    return stats;
  }
}
