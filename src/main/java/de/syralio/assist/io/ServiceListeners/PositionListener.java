package de.syralio.assist.io.ServiceListeners;

import de.syralio.assist.data.Position;

/**
 * Told each position of the device.
 */
public interface PositionListener {
    void onPosition(Position position);
}
