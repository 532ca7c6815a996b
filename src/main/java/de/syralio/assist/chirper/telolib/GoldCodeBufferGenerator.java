package de.syralio.assist.chirper.telolib;

/**
 * Generates a gold code buffer given a bit-string, sampling rate, and other vital information
 */
public class GoldCodeBufferGenerator {
    /**
     * Kept below 32767 so the rounded samples fit a short.
     */
    private static final double amplitude = 32111.66; // Make sure we do not clip on this one!
    // Instance vars
    private double frequency, interFrequency, phasesPerBit, phasesInterm, offset;
    private char[] code;
    private QuadraticChirpFunction quadraticChirpFunction, fadeFunction;
    private SinusFunction sinusFunction;

    /**
     * Computes the phase for every sample of the code, switching bits through an interm
     * frequency placed in the center between two bits.
     */
    double[] computePhases(double sampleRate){
        // Useful time constants
        double intermPeriod = phasesInterm /frequency;
        double fadeTime = 10.0 / frequency;
        double bitPeriod = phasesPerBit /frequency;
        double intermRampLength = 2 * intermPeriod;

        // The code array will be filled with all phases
        double[] phases = new double[(int) Math.ceil((code.length * phasesPerBit / frequency + fadeTime * 2.0) * sampleRate)];
        double dt = 1.0/sampleRate;

        // Argument
        double t, phi = code[0] == '0' ? 0.5 : 0;

        // We'll always start with a fixed beginning.
        sinusFunction.setArgs(0 * dt, phi, frequency);

        int currentindex = 0;
        // Initial phase. Should not change
        for (;(t = currentindex * dt) < fadeTime + (phasesPerBit - phasesInterm) / frequency; currentindex++) {
            phases[currentindex] = sinusFunction.phi(t);
        }

        // first bit is 0s and 1s
        for (int currentBit = 1; currentBit < code.length; currentBit++) {
            // Time at which the current section starts
            double start = ((double) (currentBit - 1) * bitPeriod) + (fadeTime + (phasesPerBit - phasesInterm) / frequency);
            // Time at which the current section stops
            double end = (start + intermRampLength);

            // Equal neighbouring bits need no phase change, so the sine simply continues.
            if (code[currentBit] == code[currentBit - 1]) {
                // Run till the phase cycle is over
                for (; (t = currentindex * dt) < end; currentindex++) {
                    phases[currentindex] = sinusFunction.phi(t);
                }
            } else {
                // We are switching frequency, so we need an interm function

                // Way up
                quadraticChirpFunction.setPhi0(sinusFunction.phi(start));
                quadraticChirpFunction.setF(frequency, interFrequency);
                quadraticChirpFunction.setT(start, intermPeriod + start);
                for (; (t = currentindex * dt) < intermPeriod + start; currentindex++) {
                    phases[currentindex] = quadraticChirpFunction.phi(t);
                }

                // Way down
                quadraticChirpFunction.setPhi0(quadraticChirpFunction.phi(intermPeriod + start));
                quadraticChirpFunction.setF(interFrequency, frequency);
                quadraticChirpFunction.setT(intermPeriod + start, end);
                for (; (t = currentindex * dt) < end; currentindex++) {
                    phases[currentindex] = quadraticChirpFunction.phi(t);
                }

                // The sine is re-anchored to the ramp's end phase. That phase is now half a cycle
                // ahead, which flips the polarity.
                sinusFunction.setArgs(end, quadraticChirpFunction.phi(end), frequency);
            }

            // Max amplitude
            for (; (t = currentindex * dt) < end + bitPeriod - intermRampLength; currentindex++) {
                phases[currentindex] = sinusFunction.phi(t);
            }
        }

        // Fill the rest
        for (; currentindex < phases.length; currentindex++) {
            phases[currentindex] = sinusFunction.phi(currentindex * dt);
        }

        return phases;
    }

    /**
     * Concat a short[] @a with the data of short[] @b at offset
     */
    public short[] concat(short[] a, short[] b, int offset) {
        short[] result;

        // The result length is the larger of a.length and offset + b.length. b is written from
        // offset on.
        if (a.length >= b.length + offset) {
            result = new short[a.length];
            System.arraycopy(a, 0, result, 0, a.length);
        } else {
            result = new short[b.length + offset];
            System.arraycopy(a, 0, result, 0, a.length);
        }
        System.arraycopy(b, 0, result, offset, b.length);
        return result;
    }

    public short[] generateGoldCodeSamples(int sr, double cFreq, int perBit, int interm, double offset, String code) {
        int sampleRate = sr;
        setOffset(offset);
        setCode(code);
        setParams(cFreq, perBit, interm);

        // Get phases
        double[] phases = computePhases(sampleRate);
        double dt = 1.0 / (double) sampleRate;
        short[] gcShort = new short[phases.length];

        for (int i = 0; i < gcShort.length; i++) {
            // Phases are in cycles, hence the factor 2π.
            gcShort[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * phases[i]));
        }

        // Create a fade in and out function to avoid distortion due to abrupt sound changes / breaks
        double lengthFadeIn = 10.0/frequency;
        int currentindex = 0;

        // We want a fade in over a given time, and find the corresponding index
        int fadeIn = (int) Math.ceil(lengthFadeIn * (double) sampleRate);

        // The fade should go from 0.0 to 1.0
        fadeFunction.setT(0, lengthFadeIn);
        fadeFunction.setPhi0(0);
        fadeFunction.setF(0.0, 1.0);

        // Until we reach the index we want for fade in
        for (; currentindex < fadeIn; currentindex++) {
            // The compound assignment narrows the product back to short. The fade factor rises
            // smoothly from 0 to 1.
            gcShort[currentindex] *= fadeFunction.f(currentindex * dt);
        }

        // Now, we need the starting time for the fade out. This is just the lengthFadeOut from the end of code transmission.
        fadeFunction.setT(this.code.length * phasesPerBit/frequency + lengthFadeIn, this.code.length * phasesPerBit/frequency + 2 * lengthFadeIn);
        fadeFunction.setF(1.0, 0.0);

        // Until the end
        int fadeOut = (int) Math.ceil(lengthFadeIn * (double) sampleRate);
        // f returns 1.0 before t0, so samples in this range that come before the fade time keep
        // full amplitude.
        currentindex = gcShort.length - fadeOut - 1;
        for (; currentindex < gcShort.length; currentindex++) {
            gcShort[currentindex] *= fadeFunction.f(currentindex * dt);
        }

        return gcShort;
    }

    public double getOffset() {
        return offset;
    }

    public void setCode(String code) {
        this.code = code.toCharArray();
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    /**
     * Set generator parameters
     * @param cFreq communication frequency
     * @param perBit periodicity per bit
     * @param interm periodicity per interm phase shift
     */
    public void setParams(double cFreq, double perBit, double interm) {
        frequency = cFreq;
        phasesPerBit = perBit;
        phasesInterm = interm;

        // Compute the inter frequency
        this.interFrequency = frequency + frequency/(phasesInterm * 2.0);

        this.quadraticChirpFunction = new QuadraticChirpFunction();
        this.quadraticChirpFunction.setF(frequency, interFrequency);
        this.fadeFunction = new QuadraticChirpFunction();
        this.sinusFunction = new SinusFunction();
    }
}
