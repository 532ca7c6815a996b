package de.syralio.assist.estimation;

import de.syralio.assist.sensor.motion.math.Constants;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.commons.math3.stat.regression.SimpleRegression;

public class GravityEstimator {

    /**
     * Static, so the value is shared by all instances, and it reads 0 until some estimator has set
     * it.
     */
    static float gravity;
    int finished = 0;
    private float averageGravity = 0, rotationNorm = 0, accelNorm = 0;
    private int sampleCount = 0, totalSamples = 0;
    //Vectors for the average
    private RealMatrix gyroVector = new Array2DRowRealMatrix(3, 1);
    private RealMatrix accelVector = new Array2DRowRealMatrix(3, 1);
    private RealMatrix gravityBuffer = new Array2DRowRealMatrix(1, 1);
    //Statistics for the gravity estimation
    SimpleRegression magnitudeStats = new SimpleRegression(true);
    //Statistics as a buffer for average calculation
    SummaryStatistics biasStats = new SummaryStatistics();

    public GravityEstimator() {
    }

    public static float getGravity() { return gravity; }

    public void update(double accelerometerX, double accelerometerY, double accelerometerZ,
                       double rotationX, double rotationY, double rotationZ) {
        //Calculate the norm of the rotational velocity
        gyroVector.setEntry(0, 0, rotationX);
        gyroVector.setEntry(1, 0, rotationY);
        gyroVector.setEntry(2, 0, rotationZ);

        rotationNorm = (float) gyroVector.getFrobeniusNorm();

        //Calculate the norm of the acceleration
        accelVector.setEntry(0, 0, accelerometerX);
        accelVector.setEntry(1, 0, accelerometerY);
        accelVector.setEntry(2, 0, accelerometerZ);

        accelNorm = (float) accelVector.getFrobeniusNorm();

        ++totalSamples;

        //If the norm is less than a value
        if (rotationNorm < Constants.FIVE_DEGREES_RAD && finished == 0) {
            gravityBuffer.addToEntry(0, 0, accelNorm);
            biasStats.addValue(accelNorm);
            magnitudeStats.addData(sampleCount + 1, gravityBuffer.getEntry(0, 0));
            ++sampleCount;
        }
        // At 400 accepted samples, the estimate falls back to 9.81 if the two computed values
        // differ by more than 0.05 or the standard deviation of biasStats exceeds 1.
        if (sampleCount == 400) {
            gravity = (float) magnitudeStats.getSlope();
            averageGravity = (float) (gravityBuffer.getEntry(0, 0) / 400);
            if(Math.abs(gravity - averageGravity) > 0.05 || biasStats.getStandardDeviation() > 1) {
                gravity = 9.81f;
            }
            finished = 1;
        }

        // After 1000 updates in total without an estimate, gravity is set to 9.81 and the
        // estimator is marked finished.
        if (totalSamples == 1000 && finished == 0) {
            gravity = 9.81f;
            finished = 1;
        }
    }

    /**
     * Returns 1 once finished, otherwise 0.
     */
    public int isFinished() {
        return finished;
    }
}
