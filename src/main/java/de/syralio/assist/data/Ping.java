package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * The reply to a ping.
 */
public interface Ping extends Parcelable {
    int getStatus();

    int getSlotId();
}
