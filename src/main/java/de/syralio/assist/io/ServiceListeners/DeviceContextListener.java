package de.syralio.assist.io.ServiceListeners;

import de.syralio.assist.data.DeviceContext;

/**
 * Told each valid device context.
 */
public interface DeviceContextListener {
    void onDeviceContext(DeviceContext deviceContext);
}
