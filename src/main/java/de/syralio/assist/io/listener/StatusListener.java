package de.syralio.assist.io.listener;

/**
 * Told the status a server reply carries.
 */
public interface StatusListener {
    void onStatus(int status);
}
