package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * The beliefs of all devices.
 */
public interface AllContext extends Parcelable {
}
