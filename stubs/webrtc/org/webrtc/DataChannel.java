/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * A data channel of a peer connection. With no transport behind it, it stays CONNECTING until it
 * is closed, so it never opens and send() always returns false.
 */
public class DataChannel {
  /** How the channel is to deliver its messages. */
  public static class Init {
    public boolean ordered = true;
    /** -1 means no limit. */
    public int maxRetransmits = -1;

    public Init() {}
  }

  /** One message: its bytes and whether they are binary rather than UTF-8 text. */
  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State {
    CONNECTING,
    OPEN,
    CLOSED
  }

  final String label;
  final Init init;
  private volatile State state = State.CONNECTING;
  private volatile Observer observer;
  private volatile boolean disposed;

  DataChannel(String label, Init init) {
    this.label = label;
    this.init = init;
  }

  public void registerObserver(Observer observer) {
    checkAlive();
    this.observer = observer;
  }

  public void unregisterObserver() {
    checkAlive();
    observer = null;
  }

  public State state() {
    checkAlive();
    return state;
  }

  /** Returns whether the message was queued, which needs an open channel. */
  public boolean send(Buffer buffer) {
    checkAlive();
    return state == State.OPEN;
  }

  public void close() {
    checkAlive();
    closed();
  }

  /** Frees the channel; any later call throws. */
  public void dispose() {
    checkAlive();
    observer = null;
    state = State.CLOSED;
    disposed = true;
  }

  /** Moves the channel to CLOSED, telling its observer; also used when its peer connection closes. */
  void closed() {
    if (disposed) return;
    Observer o;
    synchronized (this) {
      if (state == State.CLOSED) return;
      state = State.CLOSED;
      o = observer;
    }
    if (o != null) o.onStateChange();
  }

  private void checkAlive() {
    if (disposed) throw new IllegalStateException("DataChannel has been disposed.");
  }
}
