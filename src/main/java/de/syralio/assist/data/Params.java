package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * The reply to a parameter poll.
 */
public interface Params extends Parcelable {
}
