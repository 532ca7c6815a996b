/*
 * Wraps an Android AudioTrack that plays mono 16-bit PCM in streaming mode. build must run first:
 * it creates the track from the SampleController's sampling rate and buffer size and then sets the
 * playback rate. Every other method forwards to that track, and does nothing or returns 0 while no
 * track exists. On API 22 and below the track is built only once. Above that, the track is rebuilt
 * whenever AudioController.STREAM differs from the stream it was built for. Written-sample counts
 * are kept here, not by the track: callers add them through setWrittenSamples after each write.
 */
package de.syralio.assist.chirper;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

import de.syralio.assist.io.audio.AudioController;

public class AndroidAudioSignal implements SyralioAudio {
    /**
     * Null until build runs, which is why every forwarding method checks it.
     */
    AudioTrack track;
    /**
     * Running total: setWrittenSamples adds to it and never replaces it.
     */
    int samplesWritten = 0;
    private boolean isLoopEnabled = false;
    /**
     * Set only on the builder path. It is compared with AudioController.STREAM to decide whether
     * the track must be rebuilt.
     */
    private int trackStream;

    @Override
    public void build(SampleController sampleController) {
        // The legacy constructor path builds the track once and then reuses it, even if
        // AudioController.STREAM changes later.
        if(Build.VERSION.SDK_INT <= 22)
        {
            if(track==null){
                track = new AudioTrack(AudioController.STREAM,sampleController.getSamplingRate(),
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,sampleController.getBufferSize(),AudioTrack.MODE_STREAM);
            }
        }
        else
        {
            // A new stream pick gets a new track, since a track keeps the stream it was built for.
            if(track==null || trackStream != AudioController.STREAM){
                // The old track is released before it is replaced, so its native resources are
                // freed.
                if(track!=null) track.release();
                trackStream = AudioController.STREAM;
                // The legacy stream type routes output to the selected stream. The buffer size
                // goes in as bytes, straight from getBufferSize.
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setLegacyStreamType(AudioController.STREAM)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleController.getSamplingRate())
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(sampleController.getBufferSize())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            }
        }

        String code = "";

        // The result code only labels the log line. Codes other than ERROR and SUCCESS fall into
        // "INVALID", and no result changes what build does.
        switch (track.setPlaybackRate(sampleController.getSamplingRate())){
            case AudioTrack.ERROR:
                code = "ERROR";
                break;
            case AudioTrack.SUCCESS:
                code = "SUCCESS";
                break;
            default:
                code = "INVALID";
        }

        System.out.println("HZ222 getNativeOutputSampleRate is " +  AudioTrack.getNativeOutputSampleRate(AudioController.STREAM)  +" for stream "+ MainActivity.getStreamName() + " Changing sampling rate to "  + sampleController.getSamplingRate() + " with code " + code + " getNativeOutputSampleRate again is "
                + AudioTrack.getNativeOutputSampleRate(AudioController.STREAM)
        );
    }

    @Override
    public void flush() {
        if(track!=null)
        {
            track.flush();
        }
    }

    @Override
    public int getHeadPosition() {
        if(track!=null){
            // Counts frames, which equal samples here because the track is mono.
            return track.getPlaybackHeadPosition();
        }
        return 0;

    }

    @Override
    public int getWrittenSamples() {
        return samplesWritten;
    }

    @Override
    public void pause() {
        if(track!=null)
        {
            track.pause();
        }
    }

    @Override
    public void play() {
        if(track!=null)
        {
            track.play();
        }
    }

    @Override
    public void resetHead(int position) {
        if(track!=null)
        {
            track.setPlaybackHeadPosition(position);
        }
    }

    @Override
    public void setLoopEnabled(boolean enableLoop) {
        isLoopEnabled = enableLoop;
    }

    @Override
    public void setStereoVolume(float left, float right) {
        if(track!=null){
            track.setStereoVolume(left,right);
        }
    }

    @Override
    public void setWrittenSamples(int samples) {
        // Adds rather than sets: two calls with 480 give a total of 960.
        samplesWritten +=samples;
    }

    @Override
    public void stop() {
        if(track!=null){
            track.stop();
        }
    }

    @Override
    public int write(short[] buffer, int offset, int numberOfSamples) {
        if(track!=null){
            // Returns the count the track accepted, or a negative error code. It does not update
            // samplesWritten.
            return track.write(buffer,offset,numberOfSamples);
        }
        return 0;
    }
}
