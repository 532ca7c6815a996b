package de.syralio.telocatesyncmodule.objects;

/**
 * A result of a linear regression.
 * Holds the two coefficients of a linear equation plus a boolean whether the regression was
 * successful.
 */
public class LinearRegressionResult {
    /**
     * Intercept of the fitted line: the estimated clock offset at client time 0.
     */
    double regA;
    /**
     * Slope: change of the offset per second of client time.
     */
    double regDrift;
    /**
     * False only when the regression had no pairs to work with.
     */
    boolean successful;

    public LinearRegressionResult(double regA, double regDrift, boolean successful) {
        this.regA = regA;
        this.regDrift = regDrift;
        this.successful = successful;
    }

    public double getRegA() {
        return regA;
    }

    public double getRegDrift() {
        return regDrift;
    }

    public boolean isSuccessful() {
        return successful;
    }

}
