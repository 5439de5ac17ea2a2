/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

import java.util.Map;

/** One stats entry: its type, id and named members. */
public class RTCStats {
  private final String type;
  private final String id;
  private final Map<String, Object> members;

  RTCStats(String type, String id, Map<String, Object> members) {
    this.type = type;
    this.id = id;
    this.members = members;
  }

  public String getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getMembers() {
    return members;
  }
}
