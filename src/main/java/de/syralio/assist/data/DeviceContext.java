package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * Status and belief of one device.
 */
public interface DeviceContext extends Parcelable, Comparable {
    Belief getBelief();

    Position getPosition();

    int getStatus();

    boolean isValid();
}
