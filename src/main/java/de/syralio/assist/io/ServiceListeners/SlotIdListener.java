package de.syralio.assist.io.ServiceListeners;

/**
 * Told the device's slot on the server.
 */
public interface SlotIdListener {
    void onSlotID(int slotId);
}
