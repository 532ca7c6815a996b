package de.syralio.assist.data;

import android.os.Parcelable;

/**
 * The gold code of a chirp: carrier frequency, phases per bit and between bits, offset and bits.
 */
public interface ModulationParams extends Parcelable {
    int getFrequency();

    int getPhasesPerBit();

    int getPhasesIntermediate();

    double getOffset();

    String getBitSequence();
}
