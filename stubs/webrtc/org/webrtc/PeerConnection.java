/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A peer connection that keeps its transceivers and data channels, writes real SDP offers for
 * them and stores the descriptions it is given. It has no media engine and no network, so it
 * gathers no candidates and never connects: its state goes from NEW to CONNECTING once an answer
 * is applied, and to CLOSED on close(). Every callback runs directly on the calling thread.
 */
public class PeerConnection {
  public enum SdpSemantics {
    UNIFIED_PLAN
  }

  public enum ContinualGatheringPolicy {
    GATHER_ONCE
  }

  public enum IceTransportsType {
    ALL,
    RELAY
  }

  /**
   * The real enum also has states for a remote offer and provisional answers; this stub plays only
   * the offering side, so it never reaches them.
   */
  public enum SignalingState {
    STABLE,
    HAVE_LOCAL_OFFER,
    CLOSED
  }

  /**
   * The real enum also has CONNECTED, COMPLETED, DISCONNECTED and FAILED; this stub only ever
   * reports CHECKING and CLOSED.
   */
  public enum IceConnectionState {
    NEW,
    CHECKING,
    CLOSED
  }

  public enum IceGatheringState {
    NEW,
    GATHERING,
    COMPLETE
  }

  /**
   * The real enum also has CONNECTED, DISCONNECTED and FAILED, which this stub never reaches
   * because nothing ever connects.
   */
  public enum PeerConnectionState {
    NEW,
    CONNECTING,
    CLOSED
  }

  /** A STUN or TURN server with its credentials. */
  public static class IceServer {
    final List<String> urls;
    final String username;
    final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        this.urls = new ArrayList<>(urls);
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(Collections.unmodifiableList(urls), username, password);
      }
    }
  }

  /** How the connection is to be set up. */
  public static class RTCConfiguration {
    final List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  /** Told of the connection's changes. */
  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onTrack(RtpTransceiver transceiver);

    default void onConnectionChange(PeerConnectionState newState) {}
  }

  private static final SecureRandom RANDOM = new SecureRandom();

  final RTCConfiguration config;
  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<DataChannel> dataChannels = new ArrayList<>();
  /** The mid of the m=application section, once an offer has described it. */
  private String applicationMid;
  private int nextMid;
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private int sessionVersion = 1;
  private final String iceUfrag = randomIceChars(4);
  private final String icePwd = randomIceChars(24);
  private final String fingerprint = randomFingerprint();

  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceGatheringState gatheringState = IceGatheringState.NEW;
  private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
  private boolean closed;

  PeerConnection(RTCConfiguration config, Observer observer) {
    this.config = config;
    this.observer = observer;
  }

  public PeerConnectionState connectionState() {
    return connectionState;
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver t = new RtpTransceiver(mediaType, init.direction);
    synchronized (this) {
      if (closed) throw new IllegalStateException("PeerConnection is closed.");
      transceivers.add(t);
    }
    // This runs synchronously before the transceiver is returned, whereas the real library
    // delivers observer callbacks from its own signaling thread.
    observer.onRenegotiationNeeded();
    return t;
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel = new DataChannel(label, init);
    boolean first;
    synchronized (this) {
      if (closed) return null;
      first = dataChannels.isEmpty() && applicationMid == null;
      dataChannels.add(channel);
    }
    if (first) observer.onRenegotiationNeeded();
    return channel;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    String sdp;
    synchronized (this) {
      if (closed) {
        sdp = null;
      } else {
        sdp = writeOffer();
      }
    }
    if (sdp == null) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
    else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
  }

  /** Applies an offer this connection made; gathering then completes at once, with no candidates. */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    String error = null;
    boolean signalingChanged = false;
    synchronized (this) {
      // Only offers are accepted here, and any other type fails as wrong state; the real library
      // also takes a local answer after a remote offer.
      if (closed) error = "SetLocalDescription called when PeerConnection is closed.";
      else if (sdp == null || sdp.description == null || sdp.description.trim().isEmpty()) error = "SessionDescription is NULL.";
      else if (sdp.type != SessionDescription.Type.OFFER) error = "Called with type " + sdp.type + " in wrong state: " + signalingState;
      else {
        localDescription = sdp;
        signalingChanged = signalingState != SignalingState.HAVE_LOCAL_OFFER;
        signalingState = SignalingState.HAVE_LOCAL_OFFER;
      }
    }
    if (error != null) {
      sdpObserver.onSetFailure(error);
      return;
    }
    if (signalingChanged) observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
    sdpObserver.onSetSuccess();
    gather();
  }

  /**
   * Applies the remote answer to the local offer. Each transceiver whose section the answer says
   * the far side sends on gets onTrack, and the connection starts CONNECTING.
   */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    String error = null;
    List<RtpTransceiver> tracks = new ArrayList<>();
    synchronized (this) {
      // Remote offers fail here as wrong state; the real library also accepts one in STABLE and
      // answers it.
      if (closed) error = "SetRemoteDescription called when PeerConnection is closed.";
      else if (sdp == null || sdp.description == null || sdp.description.trim().isEmpty()) error = "SessionDescription is NULL.";
      else if (sdp.type != SessionDescription.Type.ANSWER) error = "Called with type " + sdp.type + " in wrong state: " + signalingState;
      else if (signalingState != SignalingState.HAVE_LOCAL_OFFER) error = "Called in wrong state: " + signalingState;
      else {
        remoteDescription = sdp;
        signalingState = SignalingState.STABLE;
        Map<String, String> sending = sendingSections(sdp.description);
        for (RtpTransceiver t : transceivers) {
          String direction = t.mid == null ? null : sending.get(t.mid);
          if (!t.trackReported && ("sendonly".equals(direction) || "sendrecv".equals(direction))) {
            t.trackReported = true;
            tracks.add(t);
          }
        }
      }
    }
    if (error != null) {
      sdpObserver.onSetFailure(error);
      return;
    }
    observer.onSignalingChange(SignalingState.STABLE);
    for (RtpTransceiver t : tracks) observer.onTrack(t);
    sdpObserver.onSetSuccess();
    // The state stops at CONNECTING because there is no ICE or DTLS to move it on, unlike the real
    // library, which advances after its connectivity checks.
    if (connectionState == PeerConnectionState.NEW) {
      observer.onIceConnectionChange(IceConnectionState.CHECKING);
      connectionState = PeerConnectionState.CONNECTING;
      observer.onConnectionChange(PeerConnectionState.CONNECTING);
    }
  }

  public synchronized SessionDescription getLocalDescription() {
    return localDescription;
  }

  /**
   * The connection's stats as they stand: one inbound RTP entry per media section, with nothing
   * received, since no media flows here.
   */
  public void getStats(RTCStatsCollectorCallback callback) {
    // The real report also holds transport, candidate-pair, codec and other entries, and it
    // arrives from another thread; this stub gives only inbound-rtp entries, with zero counts, on
    // the caller's thread.
    Map<String, RTCStats> stats = new HashMap<>();
    synchronized (this) {
      for (RtpTransceiver t : transceivers) {
        String id = "inbound-rtp-" + (t.mid == null ? stats.size() : t.mid);
        Map<String, Object> members = new HashMap<>();
        members.put("kind", t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio");
        members.put("bytesReceived", 0L);
        members.put("framesDecoded", 0L);
        stats.put(id, new RTCStats("inbound-rtp", id, members));
      }
    }
    callback.onStatsDelivered(new RTCStatsReport(stats));
  }

  /** Closes the connection and its data channels, telling the observer; later calls do nothing. */
  public void close() {
    List<DataChannel> channels;
    synchronized (this) {
      if (closed) return;
      closed = true;
      signalingState = SignalingState.CLOSED;
      channels = new ArrayList<>(dataChannels);
    }
    for (DataChannel c : channels) c.closed();
    observer.onSignalingChange(SignalingState.CLOSED);
    observer.onIceConnectionChange(IceConnectionState.CLOSED);
    connectionState = PeerConnectionState.CLOSED;
    observer.onConnectionChange(PeerConnectionState.CLOSED);
  }

  /** Closes the connection if it is still open and frees it. */
  public void dispose() {
    close();
    synchronized (this) {
      transceivers.clear();
      dataChannels.clear();
    }
  }

  /** GATHERING then COMPLETE, once: there is no network to gather candidates from. */
  private void gather() {
    synchronized (this) {
      if (gatheringState != IceGatheringState.NEW) return;
      gatheringState = IceGatheringState.COMPLETE;
    }
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
  }

  /** An offer with one section per transceiver, then one for SCTP when there are data channels. */
  private String writeOffer() {
    for (RtpTransceiver t : transceivers) {
      if (t.mid == null) t.mid = Integer.toString(nextMid++);
    }
    if (applicationMid == null && !dataChannels.isEmpty()) applicationMid = Integer.toString(nextMid++);

    List<String> mids = new ArrayList<>();
    for (RtpTransceiver t : transceivers) mids.add(t.mid);
    if (applicationMid != null) mids.add(applicationMid);

    StringBuilder s = new StringBuilder();
    line(s, "v=0");
    line(s, "o=- " + sessionId + " " + (++sessionVersion) + " IN IP4 127.0.0.1");
    line(s, "s=-");
    line(s, "t=0 0");
    if (!mids.isEmpty()) line(s, "a=group:BUNDLE " + String.join(" ", mids));
    line(s, "a=extmap-allow-mixed");
    line(s, "a=msid-semantic: WMS");
    for (RtpTransceiver t : transceivers) {
      boolean video = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      // The codec lines are fixed here, whatever factories were given; the real library builds
      // them from the codecs its encoder and decoder factories support.
      line(s, video ? "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103" : "m=audio 9 UDP/TLS/RTP/SAVPF 111");
      transport(s, t.mid, true);
      line(s, "a=" + t.direction.sdp);
      line(s, "a=rtcp-mux");
      if (video) {
        line(s, "a=rtcp-rsize");
        videoCodec(s, 96, "VP8/90000", null);
        rtx(s, 97, 96);
        videoCodec(s, 102, "H264/90000", "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
        rtx(s, 103, 102);
      } else {
        line(s, "a=rtpmap:111 opus/48000/2");
        line(s, "a=rtcp-fb:111 transport-cc");
        line(s, "a=fmtp:111 minptime=10;useinbandfec=1");
      }
    }
    if (applicationMid != null) {
      line(s, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
      transport(s, applicationMid, false);
      line(s, "a=sctp-port:5000");
      line(s, "a=max-message-size:262144");
    }
    return s.toString();
  }

  /** The connection, ICE and DTLS lines every section carries. */
  private void transport(StringBuilder s, String mid, boolean rtp) {
    line(s, "c=IN IP4 0.0.0.0");
    if (rtp) line(s, "a=rtcp:9 IN IP4 0.0.0.0");
    line(s, "a=ice-ufrag:" + iceUfrag);
    line(s, "a=ice-pwd:" + icePwd);
    line(s, "a=ice-options:trickle");
    line(s, "a=fingerprint:sha-256 " + fingerprint);
    line(s, "a=setup:actpass");
    line(s, "a=mid:" + mid);
  }

  private static void videoCodec(StringBuilder s, int pt, String rtpmap, String fmtp) {
    line(s, "a=rtpmap:" + pt + " " + rtpmap);
    line(s, "a=rtcp-fb:" + pt + " goog-remb");
    line(s, "a=rtcp-fb:" + pt + " transport-cc");
    line(s, "a=rtcp-fb:" + pt + " ccm fir");
    line(s, "a=rtcp-fb:" + pt + " nack");
    line(s, "a=rtcp-fb:" + pt + " nack pli");
    if (fmtp != null) line(s, "a=fmtp:" + pt + " " + fmtp);
  }

  private static void rtx(StringBuilder s, int pt, int apt) {
    line(s, "a=rtpmap:" + pt + " rtx/90000");
    line(s, "a=fmtp:" + pt + " apt=" + apt);
  }

  private static void line(StringBuilder s, String text) {
    s.append(text).append("\r\n");
  }

  /** The direction of each media section of a remote description, by mid. */
  private static Map<String, String> sendingSections(String sdp) {
    Map<String, String> out = new HashMap<>();
    String mid = null;
    String direction = null;
    boolean inMedia = false;
    for (String raw : sdp.split("\r?\n")) {
      String l = raw.trim();
      if (l.startsWith("m=")) {
        if (inMedia && mid != null) out.put(mid, direction == null ? "sendrecv" : direction);
        inMedia = true;
        mid = null;
        direction = null;
      } else if (inMedia && l.startsWith("a=mid:")) {
        mid = l.substring("a=mid:".length()).trim();
      } else if (inMedia && (l.equals("a=sendrecv") || l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=inactive"))) {
        direction = l.substring(2);
      }
    }
    if (inMedia && mid != null) out.put(mid, direction == null ? "sendrecv" : direction);
    return out;
  }

  private static String randomIceChars(int n) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder b = new StringBuilder(n);
    for (int i = 0; i < n; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
    return b.toString();
  }

  private static String randomFingerprint() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    StringBuilder b = new StringBuilder();
    for (byte x : bytes) {
      if (b.length() > 0) b.append(':');
      b.append(String.format("%02X", x & 0xFF));
    }
    return b.toString();
  }
}
