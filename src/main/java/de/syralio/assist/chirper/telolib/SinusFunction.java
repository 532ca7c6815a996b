/*
 * Constant-frequency phase function that returns phase in cycles, not radians; setArgs anchors it
 * so that phi(t0) equals the given offset, letting a caller continue a waveform without a jump.
 */
package de.syralio.assist.chirper.telolib;

/**
 * The constant frequency sine function, f(t) = frequency
 */
public class SinusFunction {
    private double frequency, phaseOffset, t0, phi0;

    public double f() {
        return frequency;
    }

    public double phi(double t) {
        return frequency * t + phaseOffset;
    }

    public void setArgs(double t0, double p_offset, double frequency) {
        this.t0 = t0;
        this.phi0 = p_offset;
        this.frequency = frequency;
        // Example: frequency 1000, t0 0.002 and offset 0.25 give phaseOffset -1.75, so phi(0.002)
        // is 0.25.
        this.phaseOffset = this.phi0 - this.frequency * this.t0;
    }
}
