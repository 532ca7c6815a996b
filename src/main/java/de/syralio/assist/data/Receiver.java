package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * A receiver of the installation and where it stands.
 */
public interface Receiver extends Parcelable, Comparable<Receiver> {
    Position getLocation();

    String getReceiverID();
}
