/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

/** One media section of a peer connection: its kind, direction and receiver. */
public class RtpTransceiver {
  public enum RtpTransceiverDirection {
    RECV_ONLY("recvonly");

    /** The SDP attribute naming this direction. */
    final String sdp;

    RtpTransceiverDirection(String sdp) {
      this.sdp = sdp;
    }
  }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;

    public RtpTransceiverInit(RtpTransceiverDirection direction) {
      this.direction = direction;
    }
  }

  final MediaStreamTrack.MediaType mediaType;
  final RtpTransceiverDirection direction;
  private final RtpReceiver receiver;
  /** The media section id, given when the first offer describes this transceiver. */
  String mid;
  /** Whether onTrack has been reported for this transceiver. */
  boolean trackReported;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction) {
    this.mediaType = mediaType;
    this.direction = direction;
    this.receiver = new RtpReceiver(
        mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack() : new MediaStreamTrack());
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
