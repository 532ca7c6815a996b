package de.syralio.assist.io.audio;

/**
 * Something that processes the audio the device plays.
 */
public interface AudioProcessor {
}
