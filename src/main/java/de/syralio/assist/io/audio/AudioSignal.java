package de.syralio.assist.io.audio;

import android.media.AudioTrack;

import de.syralio.assist.data.ChirpParams;

/**
 * A chirp signal on its own audio track.
 */
public interface AudioSignal {
	AudioTrack getAudioTrack();

	/** The signal's length in samples, without the padding added for the track's buffer. */
	int getTrackLength();

	/** Takes new parameters (rebuilding the signal) and tells whether they differ. */
	boolean hasNewParams(ChirpParams params);

	void init(ChirpParams params);

	boolean isInitialized();

	boolean isPlaying();

	void play(int loops, int delayInSeconds);

	void saveSignal();

	AudioSignal setAudioListener(AudioListener listener);

	void stop();

	void updateInterval(double interval);
}
