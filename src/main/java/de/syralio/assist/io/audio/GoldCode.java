package de.syralio.assist.io.audio;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;

/**
 * A gold code as it is sent: carrier frequency, phases per bit, duration, delay and the bits.
 */
@Parcel
public class GoldCode {
    final double frequency;
    final int phase;
    final double duration;
    final long delay;
    final String code;

    @ParcelConstructor
    public GoldCode(double frequency, int phase, double duration, long delay, String code) {
        this.frequency = frequency;
        this.phase = phase;
        this.duration = duration;
        this.delay = delay;
        this.code = code;
    }
}
