/*
 * Generates chirp samples from start and end frequency, pulse duration and interval, and plays
 * them. start raises the playing flag and launches PlaySoundTask. Before the background work, the
 * task creates and starts a streaming track. Its loop then keeps writing the current sample buffer
 * until stop clears the flag, and afterwards tears the track down. updateChirp regenerates the
 * buffer and swaps it in under syncObject, so the loop picks up new parameters on its next write.
 * enableLooping(true) instead builds a separate static track filled with repeated copies of the
 * buffer.
 */
package de.syralio.assist.chirper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;

import de.syralio.assist.chirper.telolib.ChirpBufferGenerator;
import de.syralio.assist.chirper.ui.Parameter;

public class ChirpSignal {
    private final Object syncObject = new Object();
    private AudioTrack audioTrack;
    volatile boolean playing = false;
    short[] samples;
    double startFrequency;
    double endFrequency;
    double pulseDuration;
    double interval;
    /**
     * Field initializers run before the constructor body, so samplingRate is already set when
     * initBufferSize uses it.
     */
    int samplingRate = initSamplingRate();
    /**
     * In bytes, as returned by getMinBufferSize. It is also passed to the generator.
     */
    int minBufferSize;

    public ChirpSignal(double startFrequency, double endFrequency, double pulseDuration, double interval) {

        initBufferSize();

        this.startFrequency = startFrequency;
        this.endFrequency = endFrequency;
        this.pulseDuration = pulseDuration;
        this.interval = interval;
        this.updateChirp();
    }

    private synchronized short[] getBuffer() { return samples; }

    private void initBufferSize(){
        minBufferSize = AudioTrack.getMinBufferSize(samplingRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
    }

    private int initSamplingRate(){
        int result = 0;
        result = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // A native rate below 48000 is kept and a warning is logged; anything higher is capped.
        // For example, 44100 stays 44100, while 96000 becomes 48000.
        if (result < 48000) {
            Log.v(this.getClass().getCanonicalName(), "WARNING! Native sample rate is only " + result + " Hz.");
        } else {
            result = 48000;
        }

        return result;
    }

    public void buildAudioTrack(){

    }

    public void enableLooping(boolean value) {
        if (value) {
            minBufferSize = AudioTrack.getMinBufferSize(samplingRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // Example: minBufferSize 3840, interval 0.01 s and rate 48000 give 3840 / 480 = 8, so
            // the static buffer holds 9 copies.
            int count = (int) (minBufferSize / (interval * samplingRate));

            short[] lBuffer = new short[(samples.length)*(count+1)];

            // Each of the count+1 slots gets a copy.
            for (int i = 0; i <= count; i++) {
                System.arraycopy(samples, 0, lBuffer, i * samples.length, samples.length);
            }


            // A looping track built before is released first.
            if (audioTrack != null) audioTrack.release();
            // A static track needs its full size up front, in bytes: two per short.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    samplingRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    lBuffer.length * 2,
                    AudioTrack.MODE_STATIC);

            audioTrack.write(lBuffer, 0, lBuffer.length);

            // Plays on the left channel only.
            audioTrack.setStereoVolume(1, 0);

            // Pulse samples times copies. For example, 0.002 s at 48000 Hz is 96 samples, and 96 ×
            // 9 = 864.
            int markerPosition = ((int)(pulseDuration * samplingRate)) * (count+1);
            audioTrack.setNotificationMarkerPosition(markerPosition);

            return;
        }

        // With looping off, only the buffer is regenerated. A static track built earlier stays in
        // place.
        this.updateChirp();

    }

    public void getPulseDuration(){

    }

    public boolean isPlaying(){
        return playing;
    }

    public void play(){

    }

    public void setGoldCodeState(boolean enableGoldCode){

    }

    public void start(){
        playing = true;
        new PlaySoundTask().execute();
    }

    public void stop(){
        playing = false;
    }

    public void updateAll(Parameter parameter){
        this.updateStartFrequency(parameter.getFrequencyBegin());
        this.updateEndFrequency(parameter.getFrequencyEnd());
        this.updateDuration(parameter.getPulseDuration());
        this.updateInterval(parameter.getInterval());
        // The setters above only store values. The new buffer exists only after this regeneration.
        this.updateChirp();
    }

    public void updateChirp(){
        short[] buffer = ChirpBufferGenerator.generateChirpSamples(
                startFrequency,
                endFrequency,
                pulseDuration,
                interval,
                samplingRate,
                minBufferSize
        );

        synchronized (syncObject){
            // Swapped under syncObject, which is the same lock the play loop holds while writing,
            // so a write never sees a half-replaced reference.
            samples = buffer;
        }

    }

    public void updateDuration(double duration){
        pulseDuration = duration;
    }

    public void updateEndFrequency(double frequency){
        endFrequency = frequency;
    }

    public void updateInterval(double interval){
        this.interval = interval;
    }

    public void updateStartFrequency(double frequency){
        startFrequency = frequency;
    }

    private class PlaySoundTask extends AsyncTask<Void, Void, Void> {

        AudioTrack track;

        protected Void playLoop(Void... args) {
            // Urgent audio priority reduces the chance of underruns while the loop keeps feeding
            // the track.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int iHead = 0;

            while (playing) {
                // Frames played divided by buffer length gives the number of whole buffers played
                // so far. iHead counts the buffers written.
                int head = track.getPlaybackHeadPosition()/ getBuffer().length;

                // Keep the written buffers ahead of the playback head
                if(head<=iHead) {
                    iHead = iHead + 1;
                    Log.v("Head", head + " " + iHead);

                    synchronized (syncObject){
                        // A streaming write blocks until the track has room, which paces the loop.
                        // stop therefore takes effect only after the current write returns.
                        track.write(samples, 0, samples.length);
                    }
                }
            }

            // Teardown runs on the worker thread once playing turns false, and the track is
            // released last.
            track.pause();
            track.stop();
            track.flush();
            track.release();
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return playLoop(voids);
        }

        @Override
        protected void onPreExecute() {
            Log.v("Audio", AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) + "");
            // The track is sized at the minimum buffer for the current rate, and it is started
            // before any data arrives.
            int size = AudioTrack.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.play();
        }
    }
}
