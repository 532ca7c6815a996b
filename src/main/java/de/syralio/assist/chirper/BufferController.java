/*
 * Frames a signal with one bucket of silence before it and one after. It also maps a running
 * sample count to a read index inside a cycle of totalSignalSamples. setAmountOfSilenceSamples
 * must come before addSamples, because addSamples computes the cycle length from it. computeIndex
 * divides by that length, so it needs addSamples to have run with a nonzero total.
 */
package de.syralio.assist.chirper;

class BufferController {

    private int bucketSizeInSamples = 0;
    private short[] mixedSamples;
    private int totalSignalSamples;
    private int postPlayedSilenceSamples;
    private int signalLength;

    public BufferController(int bucketSizeInSamples) {
        this.bucketSizeInSamples = bucketSizeInSamples;
    }

    public void addSamples(short[] samples) {

        short[] silenceArray = new short[bucketSizeInSamples];

        signalLength = samples.length;
        totalSignalSamples = signalLength + postPlayedSilenceSamples;
        // Layout is [bucket of zeros][samples][bucket of zeros]. For example, a bucket of 960 and
        // 100 samples give 2020 entries.
        mixedSamples = new short[samples.length + 2 * silenceArray.length];

        for (int i = 0; i < mixedSamples.length; i++) {
            if (i < silenceArray.length) {
                mixedSamples[i] = silenceArray[i];
            } else if (i < (silenceArray.length + samples.length)) {
                mixedSamples[i] = samples[i - silenceArray.length];
            } else if (i < (silenceArray.length + silenceArray.length + samples.length)) {
                mixedSamples[i] = silenceArray[i - silenceArray.length - samples.length];
            }
        }
    }

    public int computeIndex(int value) {
        int remainderToIndex = value;

        // Adding Integer.MIN_VALUE to a negative value wraps it into the non-negative range, so
        // the modulo result is never negative. For example, -1 becomes Integer.MAX_VALUE.
        int sum = (value < 0 ? value + Integer.MIN_VALUE : value);
        sum = sum % totalSignalSamples;

        remainderToIndex = sum;

        if (remainderToIndex >= totalSignalSamples) {
            remainderToIndex = 0;
        }

        // Take signalLength 100, silence 50 (total 150) and bucket 20. Value 10 gives 30, and
        // value 120 gives 0. Value 140 gives 160 − 150 = 10.
        if (remainderToIndex > signalLength
                && (remainderToIndex + bucketSizeInSamples) <= totalSignalSamples) {
            remainderToIndex = 0;
        }

        else {
            if((remainderToIndex + bucketSizeInSamples) <= totalSignalSamples) {
                remainderToIndex = remainderToIndex + bucketSizeInSamples;
            }
            else {
                remainderToIndex = (remainderToIndex + bucketSizeInSamples) - totalSignalSamples;
            }
        }

        return remainderToIndex;
    }

    public short[] getSamples() {
        return mixedSamples;
    }

    public int getTotalSignalSamples() {
        return totalSignalSamples;
    }

    public void setAmountOfSilenceSamples(int samples) {
        postPlayedSilenceSamples = samples;
    }
}
