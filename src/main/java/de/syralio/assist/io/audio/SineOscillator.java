package de.syralio.assist.io.audio;

/**
 * A sine of constant frequency; phaseAt gives its phase in cycles.
 */
public class SineOscillator {
    private double frequency, phaseOffset;

    /** From t0 on, the phase is phase0 and grows at freq cycles per second. */
    public void reset(double t0, double phase0, double freq) {
        this.frequency = freq;
        this.phaseOffset = phase0 - freq * t0;
    }

    public double phaseAt(double t) {
        return frequency * t + phaseOffset;
    }
}
