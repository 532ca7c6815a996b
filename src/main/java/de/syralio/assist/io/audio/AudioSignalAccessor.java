/*
 * Static helpers that read and write package-private fields of an AudioSignalImpl, so code outside
 * that class can inspect or overwrite a signal's timing values, gold-code settings, bit sequence,
 * buffer size and initialized flag. Each method touches exactly one field, does no validation and
 * keeps no state of its own. A null signal ends in a NullPointerException.
 */
package de.syralio.assist.io.audio;

/**
 * Gives access to package-private fields of AudioSignalImpl
 */
public class AudioSignalAccessor {

    /**
     * Getters return the field's value at the moment of the call, with no conversion.
     */
    public static double getInterval(AudioSignalImpl signal) {
        return signal.interval;
    }
    /**
     * Writes the field directly. Nothing here recomputes values derived from it, so the caller
     * must keep related fields consistent.
     */
    public static void setFrequencyGoldcode(AudioSignalImpl signal, double frequencyGoldcode) {
        signal.frequencyGoldcode = frequencyGoldcode;
    }
    public static void setBufferSize(AudioSignalImpl signal, int bufferSize) {
        signal.bufferSize = bufferSize;
    }
    public static void setBitsequence(AudioSignalImpl signal, String bitsequence) {
        signal.bitsequence = bitsequence;
    }
    /**
     * Changes only the stored boolean and does not itself run or undo any initialization work.
     */
    public static void setInitialized(AudioSignalImpl signal, boolean initialized) {
        signal.initialized = initialized;
    }
    public static int getBufferSize(AudioSignalImpl signal) {
        return signal.bufferSize;
    }
    public static void setOffsetGoldcode(AudioSignalImpl signal, double offsetGoldcode) {
        signal.offsetGoldcode = offsetGoldcode;
    }
    public static void setPhaseIntermediate(AudioSignalImpl signal, int phaseIntermediate) {
        signal.phaseIntermediate = phaseIntermediate;
    }
    public static void setGoldCodeEnabled(AudioSignalImpl signal, boolean goldCodeEnabled) {
        signal.goldCodeEnabled = goldCodeEnabled;
    }
    public static void setPhasePerBit(AudioSignalImpl signal, int phasePerBit) {
        signal.phasePerBit = phasePerBit;
    }
    public static boolean isInitialized(AudioSignalImpl signal) {
        return signal.initialized;
    }
    public static String getBitsequence(AudioSignalImpl signal) {
        return signal.bitsequence;
    }
    public static double getInitialFrequency(AudioSignalImpl signal) {
        return signal.initialFrequency;
    }
    public static double getFrequencyGoldcode(AudioSignalImpl signal) {
        return signal.frequencyGoldcode;
    }
    public static double getOffsetGoldcode(AudioSignalImpl signal) {
        return signal.offsetGoldcode;
    }
    public static double getPulseDuration(AudioSignalImpl signal) {
        return signal.pulseDuration;
    }
    public static double getFinalFrequency(AudioSignalImpl signal) {
        return signal.finalFrequency;
    }
    public static int getPhaseIntermediate(AudioSignalImpl signal) {
        return signal.phaseIntermediate;
    }
    public static boolean isGoldCodeEnabled(AudioSignalImpl signal) {
        return signal.goldCodeEnabled;
    }
    public static int getPhasePerBit(AudioSignalImpl signal) {
        return signal.phasePerBit;
    }
}
