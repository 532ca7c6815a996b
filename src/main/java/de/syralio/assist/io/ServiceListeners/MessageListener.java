package de.syralio.assist.io.ServiceListeners;

/**
 * Told each message of the service.
 */
public interface MessageListener {
    void onNewMessage(TelolibMessage message);
}
