package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * The chirp a device plays: a sweep from the begin to the end frequency over the length (s),
 * repeated every interval (s), with modulation 1 adding a gold code.
 */
public interface ChirpParams extends Parcelable {
    double getLength();

    int getFrequencyBegin();

    int getFrequencyEnd();

    double getInterval();

    int getModulation();

    ModulationParams getModulationParams();

    boolean matches(ChirpParams params);
}
