package de.syralio.telocatesyncmodule.objects;

/**
 * A pair holding a local time and this times clock offset approximation.
 */
public class TimePair {
    /**
     * The x value in MathUtils.linearRegression.
     */
    private double clientTime;
    /**
     * The y value in MathUtils.linearRegression, regressed against clientTime.
     */
    private double clockOffsetApproximation;

    public TimePair(double clientTime, double clockOffsetApproximation) {
        this.clientTime = clientTime;
        this.clockOffsetApproximation = clockOffsetApproximation;
    }

    public double getClientTime() {
        return clientTime;
    }

    public double getClockOffsetApproximation() {
        return clockOffsetApproximation;
    }
}
