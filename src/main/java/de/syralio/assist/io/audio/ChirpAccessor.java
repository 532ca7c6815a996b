/*
 * Static getters that let code outside the package, such as the parcel test, read a ChirpPulse's
 * start and end frequency, pulse duration and interval fields.
 */
package de.syralio.assist.io.audio;

/**
 * Gives access to the package-private fields of ChirpPulse.
 */
public class ChirpAccessor {
    public static double getStartFreq(ChirpPulse chirp) {
        return chirp.startFreq;
    }

    public static double getEndFreq(ChirpPulse chirp) {
        return chirp.endFreq;
    }

    public static double getPulseDuration(ChirpPulse chirp) {
        return chirp.pulseDuration;
    }

    public static long getInterval(ChirpPulse chirp) {
        return chirp.interval;
    }
}
