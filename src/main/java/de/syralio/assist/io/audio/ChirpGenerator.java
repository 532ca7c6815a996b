/*
 * Builds one period of a 16-bit PCM linear chirp: a frequency sweep with Gaussian edges, then
 * silence up to the interval length, padded with zeros to at least alignToLength samples.
 */
package de.syralio.assist.io.audio;

/**
 * Generates chirp signals with different parameters
 */
public class ChirpGenerator {

    public static short[] generateChirp(double initialFreq, double finalFreq, double chirpPulseLength, double intervalLength, int sampleRate, int alignToLength) {
        int dt;
        // Lengths are in seconds. For example, a 0.1 s pulse in a 0.5 s interval at 48000 Hz gives
        // 4800 pulse samples plus 19200 zero samples.
        int pulseSamples = (int) ( (chirpPulseLength) * sampleRate);
        double intervalDelta = (intervalLength - chirpPulseLength);
        intervalDelta = intervalDelta < 0 ? 0 : intervalDelta; // no negative delay possible
        int delaySamples = (int) ((intervalDelta * sampleRate));
        int totalSamples = delaySamples + pulseSamples; // chirp signal + zeros after

        double linearChirpRate = (finalFreq - initialFreq) / chirpPulseLength;

        short[] out =  new short[Math.max(totalSamples, alignToLength)];

        double envelope = 1;

        for (dt = 0; dt < pulseSamples; ++dt) {
            double t_sec = (dt /(double) sampleRate); // linear chirp
            // Half the rate is used because the phase below is this value times t. The true
            // frequency then rises from initialFreq to finalFreq.
            double instantaneousFrequency = initialFreq + 0.5 * linearChirpRate * t_sec;
            double b = 2 * Math.PI *instantaneousFrequency * t_sec;

            // apply gaussian window
            if (dt < 100) {
                // Rises from about exp(-12.5) at sample 0 to nearly 1 at sample 99. That value
                // stays unchanged through the middle, and the last 99 samples decay symmetrically.
                envelope = Math.exp(-0.5*Math.pow(((dt-99.5)/19.900000000000002),2));
            }
            if (dt > (pulseSamples - 100)) {
                envelope = Math.exp(-0.5*Math.pow(((dt-(pulseSamples - 99.5))/19.900000000000002),2));
            }

            b = envelope * Math.sin(b);
            out[dt] = (short) Math.round (b * Short.MAX_VALUE);
        }
        return out;
    }
}
