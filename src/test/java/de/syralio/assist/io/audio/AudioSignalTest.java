/*
 * Checks AudioSignalImpl against the app's own buffer generators: the samples it puts in its
 * track, when parameters count as new, how interval and looping changes rebuild the track, and how
 * the signal is saved as a WAV file. params() builds each ChirpParamImpl from JSON and adds
 * gold-code modulation parameters only when asked. Buffers written to tracks are read back from
 * HostAudioShadows.WRITTEN, and openHere lets the WAV tests check that no descriptor is left open.
 */
package de.syralio.assist.io.audio;

import android.media.AudioTrack;
import android.os.Environment;

import de.syralio.assist.HostAudioShadows;
import de.syralio.assist.chirper.telolib.ChirpBufferGenerator;
import de.syralio.assist.chirper.telolib.GoldCodeBufferGenerator;
import de.syralio.assist.io.net.rpc.result.ChirpParamImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioSignalTest {
    /**
     * Bit sequence used as bitSequence in every gold-code parameter set here.
     */
    static final String CODE = "0100011111101000000001101111011";

    static ChirpParamImpl params(double length, int begin, int end, double interval, int modulation, boolean withCode) throws Exception {
        // Modulation 1 asks for the gold code, 0 for none.
        JSONObject json = new JSONObject().put("length", length).put("frequencyBegin", begin).put("frequencyEnd", end)
                .put("interval", interval).put("modulation", modulation);
        if (withCode) {
            // Code at 19000 Hz, 16 phases per bit, 8 intermediate phases, starting 0.01 s after
            // the chirp.
            json.put("modulationParams", new JSONObject().put("frequency", 19000).put("phasesPerBit", 16)
                    .put("phasesIntermediate", 8).put("offset", 0.01).put("bitSequence", CODE));
        }
        return new ChirpParamImpl(json);
    }

    @Test
    public void trackHoldsTheChirpAndGoldCodeOfTheAppGenerators() throws Exception {
        AudioSignalImpl signal = new AudioSignalImpl();
        signal.init(params(0.02, 18000, 20000, 0.1, 1, true));
        // Length equal to interval gives the chirp alone, 0.02 × 48000 = 960 samples.
        short[] chirp = ChirpBufferGenerator.generateChirpSamples(18000, 20000, 0.02, 0.02, 48000, 0);
        short[] code = new GoldCodeBufferGenerator().generateGoldCodeSamples(48000, 19000, 16, 8, 0.01, CODE);
        // The track spans the interval: 0.1 × 48000 = 4800 samples.
        assertEquals(4800, signal.getTrackLength());
        assertArrayEquals(chirp, Arrays.copyOf(signal.samples, chirp.length));
        // The code starts 0.01 s, 480 samples, after the 960-sample chirp.
        int at = 960 + 480;
        assertArrayEquals(code, Arrays.copyOfRange(signal.samples, at, at + code.length));
        // without modulation the interval after the chirp stays silent
        signal.hasNewParams(params(0.02, 18000, 20000, 0.1, 0, false));
        assertEquals(0, signal.samples[at + 100]);
        // The chirp part is unchanged by the rebuild.
        assertEquals(chirp[500], signal.samples[500]);
    }

    @Test
    public void newParamsRebuildAndPlaybackIsReported() throws Exception {
        AudioSignalImpl signal = new AudioSignalImpl();
        final AtomicInteger started = new AtomicInteger(), stopped = new AtomicInteger();
        // Counts start and stop callbacks.
        signal.setAudioListener(new AudioListener() {
            @Override public void onPlaybackStarted() { started.incrementAndGet(); }
            @Override public void onPlaybackStopped() { stopped.incrementAndGet(); }
        });
        ChirpParamImpl first = params(0.02, 18000, 20000, 0.1, 1, true);
        signal.init(first);
        signal.play(-1, 0);
        assertTrue(signal.isPlaying());
        // Equal values are not new.
        assertFalse(signal.hasNewParams(params(0.02, 18000, 20000, 0.1, 1, true)));
        // the gold code switched off with otherwise equal values is new, and playback goes on
        assertTrue(signal.hasNewParams(params(0.02, 18000, 20000, 0.1, 0, true)));
        assertTrue(signal.isPlaying());
        // 100 samples into the former code region it is now silent.
        assertEquals(0, signal.samples[960 + 480 + 100]);
        // modulation 1 without its parameters plays the plain chirp
        assertFalse(signal.hasNewParams(params(0.02, 18000, 20000, 0.1, 1, false)));
        assertTrue(signal.hasNewParams(params(0.05, 17000, 21000, 0.3, 0, false)));
        // 0.3 × 48000 = 14400 samples.
        assertEquals(14400, signal.getTrackLength());
        signal.stop();
        assertFalse(signal.isPlaying());
        // every parameter check restarts the playing track
        assertEquals(5, started.get());
        // Five starts are play plus the four hasNewParams calls; five stops are those four
        // restarts plus stop().
        assertEquals(5, stopped.get());
        assertEquals(AudioSignalImpl.getGoldCodeByIndex(3), AudioSignalImpl.getGoldCodeByID("3"));
        // An id that is no number falls back to index 2, as does index 99.
        assertEquals(AudioSignalImpl.getGoldCodeByIndex(2), AudioSignalImpl.getGoldCodeByID("x"));
        assertEquals(AudioSignalImpl.getGoldCodeByIndex(2), AudioSignalImpl.getGoldCodeByIndex(99));
    }

    @Test
    public void longerIntervalAndLoopingReachTheTrack() throws Exception {
        AudioSignalImpl signal = new AudioSignalImpl();
        // A 0.01 s chirp in a 0.02 s interval makes a 960-sample track.
        signal.init(params(0.01, 18000, 20000, 0.02, 0, false));
        short[] pulse = signal.samples.clone();
        HostAudioShadows.WRITTEN.clear();
        // The current track, read by field name, to check that it is released.
        AudioTrack first = ReflectionHelpers.getField(signal, "audioTrack");
        signal.updateInterval(0.05);
        // the track it replaces is released
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        // the track is rebuilt with the longer signal, so its loop points fit
        assertEquals(pulse.length + 1440, signal.getTrackLength());
        // The buffer written to the new track is the whole signal.
        assertEquals(signal.getTrackLength(), HostAudioShadows.WRITTEN.get(0).length);
        // Back to the 0.02 s signal, so the looped buffer holds whole 960-sample periods.
        signal.init(params(0.01, 18000, 20000, 0.02, 0, false));
        HostAudioShadows.WRITTEN.clear();
        first = ReflectionHelpers.getField(signal, "audioTrack");
        signal.enableLooping(true);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        // 1920 bytes of minimum buffer over 960 samples a period: three copies, one after another
        short[] looped = HostAudioShadows.WRITTEN.get(0);
        assertEquals(3 * pulse.length, looped.length);
        // The second and third copies both equal the pulse.
        assertArrayEquals(pulse, Arrays.copyOfRange(looped, pulse.length, 2 * pulse.length));
        assertArrayEquals(pulse, Arrays.copyOfRange(looped, 2 * pulse.length, 3 * pulse.length));
    }

    @Test
    public void saveSignalWritesTheSamplesAsWav() throws Exception {
        AudioSignalImpl signal = new AudioSignalImpl();
        signal.init(params(0.02, 18000, 20000, 0.1, 1, true));
        signal.saveSignal();
        // The signal is saved into GoldCodes on external storage in the background, so the file is
        // polled below.
        File folder = new File(Environment.getExternalStorageDirectory(), "GoldCodes");
        File[] files = null;
        // Waits until the header and at least 9600 data bytes are there.
        for (int i = 0; i < 50 && (files == null || files.length == 0 || files[0].length() < 44 + 9600); i++) {
            Thread.sleep(100);
            files = folder.listFiles();
        }
        try (RandomAccessFile wav = new RandomAccessFile(files[0], "r")) {
            wav.seek(24);
            // The sample rate is 48 kHz here.
            assertEquals(48000, Integer.reverseBytes(wav.readInt()));
            wav.seek(40);
            // 4800 samples × 2 bytes of data.
            assertEquals(4800 * 2, Integer.reverseBytes(wav.readInt()));
            assertEquals(44 + 4800 * 2, wav.length());
        }
        assertFalse("the file is closed", openHere(files[0]));
    }

    /** Whether this process still holds the file open. */
    public static boolean openHere(File file) throws Exception {
        // On Linux this folder lists the process's open descriptors as symbolic links; where it is
        // missing, the list is null and the file counts as closed.
        File[] descriptors = new File("/proc/self/fd").listFiles();
        for (File descriptor : descriptors == null ? new File[0] : descriptors) {
            try {
                // A descriptor belongs to the file when its link target equals the file's absolute
                // path.
                if (Files.readSymbolicLink(descriptor.toPath()).equals(file.getAbsoluteFile().toPath())) {
                    return true;
                }
            } catch (IOException closedMeanwhile) {
                // a descriptor closed while listed
            }
        }
        return false;
    }
}
