/*
 * Turns a string of '0' and '1' characters into 16-bit PCM by first building a per-sample phase
 * track and then taking its sine. generateEnvelope needs setCode and configure to have run first,
 * and the code must be non-empty. Between changes of bit, a SineOscillator supplies the phase. At
 * each change, the phase is instead integrated from a CubicRamp bump in rate from chipLength up to
 * transitionTime and back, which adds half a cycle. encode chains these steps, then scales the
 * first and last margin of samples with gain ramps.
 */
package de.syralio.assist.io.audio;

/**
 * Encodes a bit string into an audio signal.
 * <p>
 * The carrier keeps running between bits; each change between two consecutive bits
 * is marked by a smooth transition of the carrier rate, which shifts its phase.
 * The signal is faded in and out with a gain ramp at both ends.
 */
public class GoldCodeEncoder {
    private double bitPeriod;
    private double chipLength;
    private double pulseWidth;
    private double volume;
    private double transitionTime;

    // Internal variables
    private char[] codeChars;

    private SineOscillator sine;
    private CubicRamp rampUp;
    private CubicRamp rampDown;


    public double getVolume() {
        return this.volume;
    }

    public void configure(double chipLength, double bitPeriod, double pulseWidth) {
        this.chipLength = chipLength;
        this.bitPeriod = bitPeriod;
        this.pulseWidth = pulseWidth;
        // During a transition the rate rises by chipLength / (2·pulseWidth). For example,
        // chipLength 1000 and pulseWidth 5 give 1100.
        this.transitionTime = this.chipLength + this.chipLength / (this.pulseWidth * 2.0);

        this.rampUp = new CubicRamp();
        this.rampUp.setRange(this.chipLength, this.transitionTime);

        this.rampDown = new CubicRamp();
        this.sine = new SineOscillator();
    }

    public void setCode(String code) {
        this.codeChars = code.toCharArray();
    }

    double[] generateEnvelope(double sampleRate) {
        // Window lengths are divided by chipLength to match the time axis y / sampleRate used
        // below. With chipLength 1000 and pulseWidth 5, each half of a transition lasts 0.005.
        double rampLength = this.pulseWidth / this.chipLength;
        double margin = 10 / this.chipLength;
        double sequenceLength = this.codeChars.length * this.bitPeriod / this.chipLength + margin * 2.0;
        double bitPeriodRelative = this.bitPeriod / this.chipLength;

        double[] envelope = new double[(int) (Math.ceil(sampleRate * sequenceLength))];

        double deltaTime = 1.0 / sampleRate;

        // Initial phase
        double previousTime = 0.0;
        // Starts half a cycle of phase in when the first bit is '0', the same shift that each
        // later change of bit adds.
        double firstCycleAmplitude = 0.5 * ((this.codeChars[0] == '0') ? 1 : 0);
        this.sine.reset(0 * deltaTime, firstCycleAmplitude, this.chipLength);
        double timeStart = margin + (this.bitPeriod - this.pulseWidth) / this.chipLength;

        int y = 0;
        while ((previousTime = deltaTime * y) < timeStart) {
            envelope[y] = this.sine.phaseAt(previousTime);
            ++y;
        }

        // Main phase
        for (int s = 1; s < this.codeChars.length; ++s) {
            double timeTransitionStart = timeStart + (s - 1) * bitPeriodRelative;
            double timeTransitionEnd = timeTransitionStart + rampLength * 2;

            // Equal neighbouring bits keep the oscillator running through the slot where a
            // transition would go, so every bit slot has the same length.
            if (this.codeChars[s] == this.codeChars[s - 1]) {
                // No transition required
                while ((previousTime = deltaTime * y) < timeTransitionEnd) {
                    envelope[y] = (this.sine.phaseAt(previousTime));
                    ++y;
                }
            }
            // Transition required
            else {
                // Continue from the current phase and move the rate from the chip length to the transition time
                this.rampUp.setOffset(this.sine.phaseAt(timeTransitionStart));
                this.rampUp.setRange(this.chipLength, this.transitionTime);
                // Taking the offset from the oscillator's phase at the window start keeps the
                // phase continuous into the ramp.
                this.rampUp.setWindow(timeTransitionStart, timeTransitionStart + rampLength);

                // Go up
                while ((previousTime = deltaTime * y) < (timeTransitionStart + rampLength)) {
                    envelope[y] = (this.rampUp.evaluate(previousTime));
                    ++y;
                }
                // The second half starts at the first half's final phase and ramps the rate back
                // down. Together the halves gain (1100 - 1000) · 0.005 = 0.5 cycle over the plain
                // carrier in the example above.
                this.rampUp.setOffset(this.rampUp.evaluate(timeTransitionStart + rampLength));
                this.rampUp.setRange(this.transitionTime, this.chipLength);
                this.rampUp.setWindow(timeTransitionStart + rampLength, timeTransitionStart + rampLength * 2);

                // Go down from the upper peak
                while ((previousTime = deltaTime * y) < timeTransitionEnd) {
                    envelope[y] = this.rampUp.evaluate(previousTime);
                    ++y;
                }

                // The oscillator restarts at the ramp's end phase, so the phase stays continuous
                // and keeps the half-cycle shift.
                this.sine.reset(timeTransitionEnd, this.rampUp.evaluate(timeTransitionEnd), this.chipLength);
            }

            // Keep the carrier running until the next bit boundary
            while ((previousTime = deltaTime * y) < (timeTransitionEnd + bitPeriodRelative * 1 - rampLength * 2)) {
                envelope[y] = this.sine.phaseAt(previousTime);
                ++y;
            }
        }

        while (y < envelope.length) {
            previousTime = deltaTime * y;
            envelope[y] = this.sine.phaseAt(previousTime);
            ++y;
        }

        return envelope;
    }

    /**
     * Returns the PCM samples of the encoded pattern
     */
    public short[] encode(int sampleRate, double chipLength, int bitPeriod, int pulseWidth, double amplitude, String pattern) {

        final double peakAmplitude = 32111.66;

        setVolume(amplitude);
        setCode(pattern);
        configure(chipLength, bitPeriod, pulseWidth);

        double[] envelope = generateEnvelope(sampleRate);

        double deltaTime = 1.0 / sampleRate;
        short[] sound = new short[envelope.length];

        for (int i = 0; i < sound.length; ++i) {
            // Envelope values are phases in cycles, so sin(2π·phase) turns them into the carrier.
            sound[i] = (short) Math.round(Math.sin(2.0 * Math.PI * envelope[i]) * peakAmplitude);
        }

        // Apply start gain ramp.
        double relativeMargin = 10 / this.chipLength;
        int clickMarginSample = (int) (Math.ceil(sampleRate * relativeMargin));
        this.rampDown.setWindow(0, relativeMargin);
        this.rampDown.setOffset(0);
        this.rampDown.setRange(0, 1);

        int n = 0;
        while (n < clickMarginSample) {
            sound[n] *= (rampDown.sampleAt(n * deltaTime));
            ++n;
        }

        // Apply termination gain ramp.
        this.rampDown.setWindow((this.bitPeriod * this.codeChars.length * 1/ this.chipLength) + relativeMargin, (this.bitPeriod * this.codeChars.length * 1/ this.chipLength) + 2 * relativeMargin);
        this.rampDown.setRange(1, 0);
        n = sound.length - clickMarginSample - 1;
        while (n < sound.length) {
            sound[n] *= this.rampDown.sampleAt(n * deltaTime);
            ++n;
        }

        return sound;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
