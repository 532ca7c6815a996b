package de.syralio.assist.io.audio;

/**
 * Gives access to the package-private fields of ChirpPulse.
 */
public class ChirpAccessor {
    public static double getFirstDouble(ChirpPulse chirp) {
        return chirp.startFreq;
    }

    public static double getSecondDouble(ChirpPulse chirp) {
        return chirp.endFreq;
    }

    public static double getThirdDouble(ChirpPulse chirp) {
        return chirp.pulseDuration;
    }

    public static long getLongValue(ChirpPulse chirp) {
        return chirp.interval;
    }
}
