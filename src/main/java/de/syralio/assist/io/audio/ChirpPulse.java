/*
 * Synthesizes a chirp-plus-silence buffer and plays it in a loop through a static Android
 * AudioTrack. Construction, including the Parceler constructor used when unparcelling, synthesizes
 * the samples and builds the track at once. The transient track and sample counts are therefore
 * rebuilt rather than parcelled. play then loops the whole buffer until stopped.
 */
package de.syralio.assist.io.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;
import org.parceler.Transient;

@Deprecated
@Parcel
public class ChirpPulse {

    /**
     * Static and shared by all instances. Once a device reports a native rate below 48000, this
     * value is lowered and stays lowered for every later pulse.
     */
    private static int sampleRate = 48000;

    @Transient
    private AudioTrack track;

    @Transient
    private int sampleCount, fadeSamples;

    final double startFreq, endFreq, pulseDuration;
    final long interval;

    @ParcelConstructor
    public ChirpPulse(double startFreq, double endFreq, double pulseDuration, long interval) {
        if (interval < pulseDuration)
            Log.e(getClass().getSimpleName(), "interval shall not be smaller than length");
        this.startFreq = startFreq;
        this.endFreq = endFreq;
        this.interval = interval;
        this.pulseDuration = pulseDuration;
        initTrack(this.startFreq, this.endFreq, this.pulseDuration, this.interval);
    }

    private void initTrack(double startFreq, double endFreq, double pulseDurationMs, long intervalMs) {
        int nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        if (nativeSampleRate < 48000){
            Log.v(getClass().getCanonicalName(), "WARNING! Native sample rate is only " + nativeSampleRate + " kHz.");
            sampleRate = nativeSampleRate;
        }
        short[] sound = synthesize(startFreq,endFreq,pulseDurationMs,intervalMs);
        sampleCount = sound.length;
        // Buffer size is in bytes, two per 16-bit sample. In MODE_STATIC the whole sound must be
        // written before play is called.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, sound.length*2, AudioTrack.MODE_STATIC);
        track.write(sound, 0, sound.length);
        // The marker sits at the end of the pulse. For example, 50 ms at 48000 Hz gives frame
        // 2400.
        track.setNotificationMarkerPosition((int)((pulseDurationMs/1000) * sampleRate));
    }

    void play() {
        if(track == null) {
            Log.e(getClass().getSimpleName(), "audiotrack shall not be null");
        } else{
            // A loop count of -1 repeats the region from frame 0 to the last sample until the
            // track is stopped.
            track.setLoopPoints(0, sampleCount - 1, -1);
            track.play();
        }
    }

    public short[] synthesize(double startFreq, double endFreq, double pulseDurationMs, long intervalMs) {
        int dt;

        double pulseDurationSec = pulseDurationMs / 1000;
        fadeSamples = (int) (sampleRate * pulseDurationSec);
        // Durations here are in milliseconds. A 50 ms pulse in a 200 ms interval at 48000 Hz gives
        // 2400 pulse samples and 7200 delay samples.
        int delaySamples = (int) (((intervalMs - pulseDurationMs)/1000.)*sampleRate);
        int totalSamples = fadeSamples + delaySamples;

        double linearChirpRate = (endFreq - startFreq) / pulseDurationSec;

        // The buffer is never shorter than the device's minimum buffer size for this format, and
        // any extra samples stay zero.
        short[] out =  new short[Math.max(totalSamples, AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT))];

        double envelope = 0;

        for (dt = 0; dt < fadeSamples; ++dt) {
            double tSec = dt / (double) sampleRate;
            double phase = (startFreq + 0.5 * linearChirpRate * tSec) * (2 * Math.PI) * tSec;

            // gaussian fade in and fade out
            if (dt < 100) {
                envelope = Math.exp(Math.pow((dt - 99.5) / 19.900000000000002, 2) * -0.5);
            }
            // Matches the last 99 samples, starting at fadeSamples - 99, and decays from about 1
            // to about exp(-12.25), mirroring the fade-in.
            if (dt > (fadeSamples - 99.5)) {
                envelope = Math.exp(Math.pow((dt - (fadeSamples - 99.5)) / 19.900000000000002, 2) * -0.5);
            }

            out[dt] = (short) Math.round (Math.sin(phase) * envelope * Short.MAX_VALUE);
        }
        return out;
    }

    @Override
    public String toString(){
        return "Initial Freq " + startFreq + " final Freq " + endFreq + " pulse duration " + pulseDuration + " interval " + interval;
    }
}
