package de.syralio.assist.io.utils;

import org.json.JSONObject;

/**
 * Told which receivers heard the device (line of sight).
 */
public interface LosListener {
    void onLosReception(JSONObject message);
}
