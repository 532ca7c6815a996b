package de.syralio.assist.io.ServiceListeners;

/**
 * Told when the service shuts down.
 */
public interface ShutdownListener {
}
