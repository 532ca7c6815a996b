package de.syralio.assist.data;

import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The server's belief about a device: position, velocity and the receivers that heard it.
 */
public interface Belief extends Parcelable {
    Position getPosition();

    Velocity getVelocity();

    JSONObject getLOS();
}
