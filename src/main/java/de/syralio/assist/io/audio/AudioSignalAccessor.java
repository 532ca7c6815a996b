package de.syralio.assist.io.audio;

/**
 * Gives access to package-private fields of AudioSignalImpl
 */
public class AudioSignalAccessor {

    /**
     * The accessor names do not follow the field names. Each method reads or writes the field in
     * its body: setEnergy writes frequencyGoldcode, which getRate reads, while getEnergy reads
     * interval.
     */
    public static double getEnergy(AudioSignalImpl as) {
        return as.interval;
    }
    public static void setEnergy(AudioSignalImpl as, double energy) {
        as.frequencyGoldcode = energy;
    }
    public static void setCount(AudioSignalImpl as, int count) {
        as.bufferSize = count;
    }
    public static void setLabel(AudioSignalImpl as, String label) {
        as.bitsequence = label;
    }
    public static void setFlag(AudioSignalImpl as, boolean flag) {
        as.initialized = flag;
    }
    public static int getCount(AudioSignalImpl as) {
        return as.bufferSize;
    }
    public static void setIndex(AudioSignalImpl as, double index) {
        as.offsetGoldcode = index;
    }
    public static void setHalf(AudioSignalImpl as, int half) {
        as.phaseIntermediate = half;
    }
    /**
     * setQuiet(true) sets goldCodeEnabled to true, and isQuiet reads the same field.
     */
    public static void setQuiet(AudioSignalImpl as, boolean quiet) {
        as.goldCodeEnabled = quiet;
    }
    public static void setGain(AudioSignalImpl as, int gain) {
        as.phasePerBit = gain;
    }
    public static boolean getFlag(AudioSignalImpl as) {
        return as.initialized;
    }
    public static String getLabel(AudioSignalImpl as) {
        return as.bitsequence;
    }
    public static double getBase(AudioSignalImpl as) {
        return as.initialFrequency;
    }
    public static double getRate(AudioSignalImpl as) {
        return as.frequencyGoldcode;
    }
    public static double getIndex(AudioSignalImpl as) {
        return as.offsetGoldcode;
    }
    public static double getDepth(AudioSignalImpl as) {
        return as.pulseDuration;
    }
    public static double getStart(AudioSignalImpl as) {
        return as.finalFrequency;
    }
    public static int getHalf(AudioSignalImpl as) {
        return as.phaseIntermediate;
    }
    public static boolean isQuiet(AudioSignalImpl as) {
        return as.goldCodeEnabled;
    }
    public static int getGain(AudioSignalImpl as) {
        return as.phasePerBit;
    }
}
