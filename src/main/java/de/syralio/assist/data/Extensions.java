package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * Extensions sent to the server.
 */
public interface Extensions extends Parcelable {
}
