package de.syralio.assist.io.listener;

import de.syralio.assist.data.DeviceContext;

import org.json.JSONObject;

/**
 * Told what a device context reply holds: its extension, status and the context itself.
 */
public interface DeviceContextReplyListener {
    void onExtension(JSONObject json);

    void onStatus(int status);

    void onDeviceContext(DeviceContext deviceContext);
}
