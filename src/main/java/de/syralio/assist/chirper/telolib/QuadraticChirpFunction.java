package de.syralio.assist.chirper.telolib;

/**
 * A quadratic chirp function which produces a smooth transition over a given
 * interval (t0, t1) between two frequencies (f0, f1)
 */
public class QuadraticChirpFunction {
    private double f0 = 0.0, f1 = 0.0, t0 = 0.0, t1 = 0.0, alpha = 0, duration = 1, phi0 = 0;

    private double computeAlpha() {
        // Chosen so f reaches f1 at t1: at dt - t0 = duration the bracket in f equals
        // -duration³/6.
        return (f1 - f0) * -6.0/Math.pow(duration, 3.0);
    }

    /**
     * Double integral of t * (t - duration)
     */
    private double phiTilde(double t) {
        return Math.pow(t, 4.0)/12.0 - (duration *Math.pow(t, 3.0) / 6.0);
    }

    public double f(double dt) {
        alpha = computeAlpha();

        // Outside ranges?
        if (dt < t0)
            return f0;
        else if (dt > t1)
            return f1;

        // Inside the range?
        return alpha * ((Math.pow(dt - t0, 3.0)/3.0) - (duration * Math.pow(dt - t0, 2.0) / 2.0)) + f0;
    }

    public double phi(double dt) {
        // Only meaningful inside [t0, t1], since unlike f it is not clamped. phi0 is the phase at
        // t0.
        return alpha * phiTilde(dt - t0) + (dt - t0) * f0 + phi0;
    }

    public void setF(double f0, double f1) {
        this.f0 = f0;
        this.f1 = f1;
        alpha = computeAlpha();
    }

    public void setPhi0(double p0) {
        this.phi0 = p0;
    }

    public void setT(double start, double end) {
        // Start time and end time
        t0 = start;
        t1 = end;
        // Equal start and end make duration zero, and alpha becomes infinite or NaN.
        duration = end - start;
        alpha = computeAlpha();
    }
}
