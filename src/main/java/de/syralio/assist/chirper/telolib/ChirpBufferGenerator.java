/*
 * Builds a 16-bit PCM buffer holding a linear chirp from chirpFrom to chirpTill, followed by
 * silence up to duration seconds, with Gaussian fades at both ends of the sweep.
 */
package de.syralio.assist.chirper.telolib;

public class ChirpBufferGenerator {
    public static short[] generateChirpSamples(double chirpFrom, double chirpTill, double chirpDuration, double duration, int sampleRate, int maxLength) {
        int chirpArrayLength = (int) (chirpDuration * (double) sampleRate);
        // Example: chirpDuration 0.1 s and duration 0.3 s at 44100 Hz give 4410 chirp samples plus
        // 8820 silent ones, 13230 in total; a duration shorter than the chirp adds nothing.
        int arrayLength = chirpArrayLength + (int) (((duration - chirpDuration) < 0 ? 0 : (duration - chirpDuration)) * (double) sampleRate);
        double alpha = (chirpTill - chirpFrom) / chirpDuration;
        short[] res;
        try {
            // maxLength acts as a minimum size, and every sample after the chirp stays zero.
            res = new short[Math.max(arrayLength, maxLength)];
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            throw new OutOfMemoryError();
        }
        double dist = 32767.0;
        double gaus = 1.0;
        // Fill the chirp with values, with a gaussian fade over the first and last 100 samples
        for(int i=0; i<chirpArrayLength; i++) {
            double t = (double) i / (double) sampleRate;
            // The phase 2π(f0·t + α·t²/2) makes the instantaneous frequency rise linearly from
            // chirpFrom at t=0 to chirpTill at chirpDuration.
            double phi = (chirpFrom + 0.5 * alpha * t) * 2 * Math.PI * t;
            if (i < 100)
                gaus = Math.exp(Math.pow(((double) i - 99.5) / 19.900000000000002, 2.0) * -0.5);
            if (i > chirpArrayLength - 100)
                gaus = Math.exp(Math.pow(((double) i - (chirpArrayLength - 99.5)) / 19.900000000000002, 2.0) * -0.5);
            res[i] = (short) Math.round(Math.sin(phi) * gaus * dist);
        }
        return res;
    }
}
