package de.syralio.assist;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Gives the audio values a device gives where Robolectric's host has none (the primary output's
 * frames per buffer and sample rate).
 */
public class HostAudioShadows {
    @Implements(value = AudioSystem.class, isInAndroidSdk = false)
    public static class AudioSystemShadow extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 960;
        }

        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return 48000;
        }
    }
}
