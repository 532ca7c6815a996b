package de.syralio.assist.io.listener;

import org.json.JSONObject;

/**
 * Told the extensions a server sent, or that the call failed.
 */
public interface ExtensionListener {
    void onExtensions(JSONObject data);

    void onFailure();
}
