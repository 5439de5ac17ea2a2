/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

/** Makes peer connections, once initialize() has run. */
public class PeerConnectionFactory {
  private static volatile InitializationOptions initialized;

  /** What initialize() was given. */
  public static class InitializationOptions {
    final Context applicationContext;

    private InitializationOptions(Context applicationContext) {
      this.applicationContext = applicationContext;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;

      private Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext);
      }
    }
  }

  /** Records that the engine was set up; a factory can be built only afterwards. */
  public static void initialize(InitializationOptions options) {
    if (options == null) throw new IllegalArgumentException("options == null");
    initialized = options;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private DefaultVideoDecoderFactory videoDecoderFactory;
    private DefaultVideoEncoderFactory videoEncoderFactory;
    private JavaAudioDeviceModule audioDeviceModule;

    private Builder() {}

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
      videoDecoderFactory = factory;
      return this;
    }

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
      videoEncoderFactory = factory;
      return this;
    }

    public Builder setAudioDeviceModule(JavaAudioDeviceModule module) {
      audioDeviceModule = module;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (initialized == null) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(videoDecoderFactory, videoEncoderFactory, audioDeviceModule);
    }
  }

  final DefaultVideoDecoderFactory videoDecoderFactory;
  final DefaultVideoEncoderFactory videoEncoderFactory;
  final JavaAudioDeviceModule audioDeviceModule;

  private PeerConnectionFactory(
      DefaultVideoDecoderFactory videoDecoderFactory,
      DefaultVideoEncoderFactory videoEncoderFactory,
      JavaAudioDeviceModule audioDeviceModule) {
    this.videoDecoderFactory = videoDecoderFactory;
    this.videoEncoderFactory = videoEncoderFactory;
    this.audioDeviceModule = audioDeviceModule;
  }

  /** A new peer connection reporting to the observer; null without an observer. */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    if (config == null || observer == null) return null;
    return new PeerConnection(config, observer);
  }
}
