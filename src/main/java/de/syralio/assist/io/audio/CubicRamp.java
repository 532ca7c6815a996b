package de.syralio.assist.io.audio;

/**
 * A smooth cubic step between two values over a window. sampleAt gives the ramp value, and
 * evaluate gives its running integral from the window start plus an offset, which callers use to
 * accumulate phase.
 */
public class CubicRamp {
    private double startValue = 0, endValue = 0, rampStart = 0, rampEnd = 0, curvature = 0, stepWidth = 1, offset = 0;

    private double getCurvature() {
        // Chosen so the cubic in sampleAt reaches endValue exactly at the window end, with zero
        // slope at both ends. A step from 0 to 1 over width 1 gives -6, and 0.5 at the midpoint.
        return (this.endValue - this.startValue) * -6.0 / Math.pow(this.stepWidth, 3.0);
    }

    private double analiticalIntegration(double x) {
        return Math.pow(x, 4) / 12.0 - this.stepWidth * Math.pow(x, 3) / 6.0;
    }

    public void setOffset(double value) {
        this.offset = value;
    }

    public void setRange(double start, double end) {
        this.startValue = start;
        this.endValue = end;
        this.curvature = this.getCurvature();
    }

    public double evaluate(double x) {
        // Not clamped to the window. A range of 0 to 1 over width 1 gives 0.5 at the window end.
        return this.curvature * this.analiticalIntegration((x - this.rampStart)) + (x - this.rampStart) * this.startValue + offset;
    }

    public void setWindow(double start, double end) {
        this.rampStart = start;
        this.rampEnd = end;
        this.stepWidth = end - start;
        this.curvature = this.getCurvature();
    }

    public double sampleAt(double x) {
        this.curvature = this.getCurvature();

        if (x < this.rampStart) {
            return this.startValue;
        } else if (x > this.rampEnd) {
            return this.endValue;
        } else {
            return this.curvature * (Math.pow((x - this.rampStart), 3) / 3.0 - this.stepWidth * Math.pow((x - this.rampStart), 2) / 2.0) + this.startValue;
        }
    }
}
