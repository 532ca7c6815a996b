package de.syralio.assist.io.audio;

import android.media.AudioManager;

/**
 * Holds the audio stream that the signals play on and whose volume the app shows and sets.
 */
public class AudioController {
	public static int STREAM = AudioManager.STREAM_MUSIC;
}
