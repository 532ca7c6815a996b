package de.syralio.assist.io.ServiceListeners;

import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;

/**
 * The client's callback: positions, messages, receivers and the service's start and stop.
 */
public interface TelolibCallback {
    void onDevicePosition(Position position);

    void onMessage(TelolibMessage message);

    void onPositionServiceStarted();

    void onPositionServiceStopped();

    void onReceiverDetails(ReceiverSet receivers);
}
