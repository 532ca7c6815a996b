package de.syralio.assist.io.audio;

/**
 * Told when a signal starts and stops playing.
 */
public interface AudioListener {
	void onPlaybackStarted();

	void onPlaybackStopped();
}
