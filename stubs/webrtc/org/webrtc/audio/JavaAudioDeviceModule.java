/*
 * A plain stand-in for WebRTC's native engine (org.webrtc), for running the project's code on a
 * JVM. It is not the real library: it produces no picture and no sound.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

/** An audio device module that records its settings and plays and records nothing. */
public class JavaAudioDeviceModule {
  /** A block of played PCM: 16-bit samples, interleaved over the channels. */
  public static class AudioSamples {
    private final byte[] data;
    private final int channelCount;

    AudioSamples(byte[] data, int channelCount) {
      this.data = data;
      this.channelCount = channelCount;
    }

    public byte[] getData() {
      return data;
    }

    public int getChannelCount() {
      return channelCount;
    }
  }

  /** Told of each block of samples played; never called here, since nothing plays. */
  public interface PlaybackSamplesReadyCallback {
    void onPlaybackSamplesReady(AudioSamples samples);
  }

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  public static class Builder {
    private final Context context;
    private AudioAttributes audioAttributes;
    private boolean useStereoOutput;
    private boolean useHardwareAcousticEchoCanceler = true;
    private boolean useHardwareNoiseSuppressor = true;
    private PlaybackSamplesReadyCallback playbackSamplesReadyCallback;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder setAudioAttributes(AudioAttributes audioAttributes) {
      this.audioAttributes = audioAttributes;
      return this;
    }

    public Builder setUseStereoOutput(boolean useStereoOutput) {
      this.useStereoOutput = useStereoOutput;
      return this;
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
      this.useHardwareAcousticEchoCanceler = use;
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean use) {
      this.useHardwareNoiseSuppressor = use;
      return this;
    }

    public Builder setPlaybackSamplesReadyCallback(PlaybackSamplesReadyCallback callback) {
      this.playbackSamplesReadyCallback = callback;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(this);
    }
  }

  final Context context;
  final AudioAttributes audioAttributes;
  final boolean useStereoOutput;
  final boolean useHardwareAcousticEchoCanceler;
  final boolean useHardwareNoiseSuppressor;
  final PlaybackSamplesReadyCallback playbackSamplesReadyCallback;
  private volatile boolean audioRecordEnabled = true;
  private volatile boolean speakerMute;

  private JavaAudioDeviceModule(Builder b) {
    context = b.context;
    audioAttributes = b.audioAttributes;
    useStereoOutput = b.useStereoOutput;
    useHardwareAcousticEchoCanceler = b.useHardwareAcousticEchoCanceler;
    useHardwareNoiseSuppressor = b.useHardwareNoiseSuppressor;
    playbackSamplesReadyCallback = b.playbackSamplesReadyCallback;
  }

  public void setAudioRecordEnabled(boolean enabled) {
    audioRecordEnabled = enabled;
  }

  public void setSpeakerMute(boolean mute) {
    speakerMute = mute;
  }
}
