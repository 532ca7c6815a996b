package de.syralio.assist;

import android.media.AudioSystem;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives the audio values a device gives where Robolectric's host has none (the primary output's
 * frames per buffer and sample rate), and lets AudioTrack take 16-bit samples as a device's
 * stream track does: a blocking write takes as long as the samples play. The minimum buffer is a
 * device's, not Robolectric's small default.
 */
public class HostAudioShadows {
    static final int OUTPUT_SAMPLE_RATE = 48000;

    /** Every block of 16-bit samples written to any track, in order. */
    public static final List<short[]> WRITTEN = new CopyOnWriteArrayList<>();

    @Implements(value = AudioSystem.class, isInAndroidSdk = false)
    public static class AudioSystemShadow extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 960;
        }

        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return OUTPUT_SAMPLE_RATE;
        }
    }

    @Implements(AudioTrack.class)
    public static class AudioTrackShadow extends ShadowAudioTrack {
        @RealObject
        AudioTrack track;

        @Implementation
        protected static int native_get_output_sample_rate(int streamType) {
            return OUTPUT_SAMPLE_RATE;
        }

        /** A device's minimum: 20 ms of the format. */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return sampleRate * channelCount * 2 / 50;
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            short[] block = new short[size];
            System.arraycopy(data, offset, block, 0, size);
            WRITTEN.add(block);
            if (blocking && (int) ReflectionHelpers.getField(track, "mDataLoadMode") == AudioTrack.MODE_STREAM) {
                try {
                    Thread.sleep(size * 1000L / track.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return size;
        }
    }
}
