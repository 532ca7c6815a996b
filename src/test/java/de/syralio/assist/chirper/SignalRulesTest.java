/*
 * Checks three signal rules outside the activity: a one-shot SyralioAudioSignal can start again
 * after its playback thread ended on a device whose audio system reports no frames per buffer,
 * GoldCodeBufferGenerator.concat writes the code over the chirp at an offset, and a looping
 * ChirpSignal writes whole periods to its track.
 */
package de.syralio.assist.chirper;

import android.app.Activity;
import android.media.AudioSystem;

import de.syralio.assist.HostAudioShadows;
import de.syralio.assist.chirper.telolib.GoldCodeBufferGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SignalRulesTest {
    /** The host's device, but one that advertises no output frames per buffer. */
    @Implements(value = AudioSystem.class, isInAndroidSdk = false)
    public static class NoFramesPerBuffer extends HostAudioShadows.AudioSystemShadow {
        /**
         * Reports 0 as the frame count, so the signal code meets a device without that value;
         * everything else comes from HostAudioShadows.AudioSystemShadow.
         */
        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 0;
        }
    }

    @Test
    @Config(shadows = NoFramesPerBuffer.class)
    public void oneShotPlaysAgainAfterItEndedOnADeviceWithoutFramesPerBuffer() throws Exception {
        // A plain activity serves as context for the sample controller.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SyralioAudioSignal signal = new SyralioAudioSignal(new AndroidSampleController(activity), new AndroidAudioSignal());
        signal.start();
        // The playback thread, read by field name and joined for up to 10 s.
        Thread ended = ReflectionHelpers.getField(signal, "runningThread");
        ended.join(10000);
        assertFalse("the one-shot ended by itself", ended.isAlive());
        // started again without a stop, and a second time while it plays
        signal.start();
        signal.start();
        // Stops it so no thread is left running.
        signal.stop();
    }

    @Test
    public void goldCodeIsWrittenOverTheChirpAtItsOffset() {
        GoldCodeBufferGenerator generator = new GoldCodeBufferGenerator();
        short[] chirp = {1, 2, 3, 4, 5};
        // The one-sample code replaces index 2 and the length stays five; at offset 0 it replaces
        // the first sample.
        assertArrayEquals(new short[]{1, 2, 9, 4, 5}, generator.concat(chirp, new short[]{9}, 2));
        assertArrayEquals(new short[]{9, 2, 3, 4, 5}, generator.concat(chirp, new short[]{9}, 0));
    }

    @Test
    public void loopingChirpFillsEveryPeriod() {
        // 20 ms at 48 kHz: the device's 1920-byte minimum buffer holds two periods, and a third follows
        ChirpSignal chirp = new ChirpSignal(18000, 20000, 0.01, 0.02);
        HostAudioShadows.WRITTEN.clear();
        chirp.enableLooping(true);
        // The first buffer written after the clear is the looped one, and its last period-long
        // stretch must equal the chirp.
        short[] looped = HostAudioShadows.WRITTEN.get(0);
        int period = chirp.samples.length;
        assertArrayEquals(chirp.samples, Arrays.copyOfRange(looped, looped.length - period, looped.length));
    }
}
