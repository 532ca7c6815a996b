package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * A located position with its uncertainty and time.
 */
public interface Position extends Parcelable, Comparable<Position> {
    double getX();

    double getY();

    double getZ();

    double getSigma();

    double getLatestTimeStamp();

    Double getTime();
}
