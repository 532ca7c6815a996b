package de.syralio.assist.io.ServiceListeners;

import de.syralio.assist.data.Belief;

import java.util.Map;

/**
 * Told the beliefs of all devices the server knows, by device.
 */
public interface AllDevicesContextListener {
    void onAllDevicesContext(Map<String, Belief> devices);
}
