/*
 * Read-only message contract: a type from the nested enum, an integer code, a text and an optional
 * JSON payload.
 */
package de.syralio.assist.io.ServiceListeners;

import org.json.JSONObject;

public interface TelolibMessage {
	public enum MessageType {
		UNDEFINED,
		CONNECTION,
		LOGOUT,
		STATUS,
		AUDIOSIGNAL,
		SERVER,
		DEVICE_SLOT_ID,
		PYRAMID_EXTENSION,
		EXTENSION,
		IMU_POSITION,
        LOS_RECEPTION,
        PARAMS,
        INFO,
		BLE, LOST_INTERNET_CONNECTION,
	}

	JSONObject getJSONObject();

	String getMessage();

	int getMessageCode();

	MessageType getMessageType();
}
