package de.syralio.assist.io.listener;

/**
 * Told when the server mutes or unmutes the device's chirp.
 */
public interface MuteListener {
    void onMuteChanged(boolean isMuted);
}
