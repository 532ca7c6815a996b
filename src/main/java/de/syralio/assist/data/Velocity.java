package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * A device's velocity as the server estimates it.
 */
public interface Velocity extends Parcelable {
}
