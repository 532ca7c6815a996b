/*
 * Plays an AudioSignal as a Playable task. On construction it initializes the signal with the
 * given ChirpParams if that has not happened yet. Each run stops any playback already in progress
 * before starting again from startFrame.
 */
package de.syralio.assist.io.audio;

import android.media.AudioTrack;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.io.Playable;

import hugo.weaving.DebugLog;

public class ChirpPlayer implements Playable{

    private AudioSignal track;
    private int startFrame = -1;
    private int loopCount = 0;
    private boolean paused = false;

    @DebugLog
    public ChirpPlayer(AudioSignal track, ChirpParams params) {
        // Initialization happens only here, once. Later parameter changes are reported by
        // hasNewParams and are not applied by this constructor.
        if (!track.isInitialized())
            track.init(params);
        this.track = track;
    }

    /**
     * stop the playback of the underlying track
     */
    public void stopPlayback() {
        track.stop();
    }

    public void setStartFrame(int pos){
        startFrame=pos;
    }

    public void setPositionListener(AudioTrack.OnPlaybackPositionUpdateListener listener){
        int count = getTrack().getTrackLength();
        // Trigger once per track length
        getTrack().getAudioTrack().setPositionNotificationPeriod(count);
        getTrack().getAudioTrack().setPlaybackPositionUpdateListener(listener);
    }

    public boolean hasNewParams(ChirpParams params) {
        return track.hasNewParams(params);
    }

    public boolean isPlaying(){
        return track.isPlaying();
    }

    public AudioSignal getTrack() {
        return track;
    }

    @Override
    public void run() {

        // Logs every stack frame of the calling thread at info level on each run.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            Log.i("AudioPlayer", element.toString());
        }

        if (isPlaying()) {
            Log.e("AudioPlayer", "Audioplayer should not run simultanously");
            getTrack().stop();
        }
        // startFrame stays -1 unless setStartFrame was called, and the second argument is always 0
        // here.
        if (!paused) getTrack().play(startFrame,0);
    }
}
