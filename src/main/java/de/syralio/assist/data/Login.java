package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * The reply to a login: the session and the device's chirp.
 */
public interface Login extends Parcelable {
    String getCookie();

    double getPollInterval();

    ChirpParams getChirpParams();

    int getSlotId();

    int getTimeout();

    String getInfo();
}
