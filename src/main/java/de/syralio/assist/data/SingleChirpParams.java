package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * The single-chirp cycle: count chirps every interval seconds.
 */
public interface SingleChirpParams extends Parcelable {
    double getInterval();

    int getCount();

    int getStatus();
}
