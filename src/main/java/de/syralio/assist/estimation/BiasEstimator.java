package de.syralio.assist.estimation;

import de.syralio.assist.sensor.motion.math.Constants;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.commons.math3.stat.regression.SimpleRegression;

public class BiasEstimator {

    /**
     * Static and shared by all instances; getters return 0 on each axis until an estimator sets
     * it.
     */
    static float[][] estimate = new float[3][1];
    int finished = 0;
    private float[][] averages = new float[3][1];
    private float gyroNorm = 0, accNorm = 0;
    private int sampleCount = 0, totalSamples = 0;
    //Vectors for the average
    private RealMatrix gyroVector = new Array2DRowRealMatrix(3, 1);
    private RealMatrix accelVector = new Array2DRowRealMatrix(3, 1);
    private RealMatrix samples = new Array2DRowRealMatrix(3, 1);
    //Statistics for gyro bias estimation in xyz
    SimpleRegression estimateStatsX = new SimpleRegression(true);
    SimpleRegression estimateStatsY = new SimpleRegression(true);
    SimpleRegression estimateStatsZ = new SimpleRegression(true);
    //Statistics as a buffer for average calculation
    SummaryStatistics gyroStatsX = new SummaryStatistics();
    SummaryStatistics gyroStatsY = new SummaryStatistics();
    SummaryStatistics gyroStatsZ = new SummaryStatistics();

    public BiasEstimator() {
    }

    public static float getEstimateX() {
        return estimate[0][0];
    }

    public static float getEstimateY() {
        return estimate[1][0];
    }

    public static float getEstimateZ() {
        return estimate[2][0];
    }

    public void update(double accelerometerX, double accelerometerY, double accelerometerZ,
                       double rotationX, double rotationY, double rotationZ) {
        //Calculate the norm of the rotational velocity
        gyroVector.setEntry(0, 0, rotationX);
        gyroVector.setEntry(1, 0, rotationY);
        gyroVector.setEntry(2, 0, rotationZ);

        gyroNorm = (float) gyroVector.getFrobeniusNorm();

        //Calculate the norm of the acceleration
        accelVector.setEntry(0, 0, accelerometerX);
        accelVector.setEntry(1, 0, accelerometerY);
        accelVector.setEntry(2, 0, accelerometerZ);

        accNorm = (float) accelVector.getFrobeniusNorm();

        ++totalSamples;

        //If the acceleration magnitude is close to gravity and the rotational velocity is small
        if (accNorm < 10.006201f && accNorm > 9.5157f && gyroNorm < Constants.FIVE_DEGREES_RAD && finished == 0) {
            samples.addToEntry(0, 0, rotationX);
            samples.addToEntry(1, 0, rotationY);
            samples.addToEntry(2, 0, rotationZ);

            estimateStatsX.addData(sampleCount + 1, samples.getEntry(0, 0));
            estimateStatsY.addData(sampleCount + 1, samples.getEntry(1, 0));
            estimateStatsZ.addData(sampleCount + 1, samples.getEntry(2, 0));
            gyroStatsX.addValue(rotationX);
            gyroStatsY.addValue(rotationY);
            gyroStatsZ.addValue(rotationZ);
            ++sampleCount;
        }
        // At 400 accepted samples, one estimate per axis is taken from the estimateStats objects.
        if (sampleCount == 400) {
            estimate[0][0] = (float) estimateStatsX.getSlope();
            estimate[1][0] = (float) estimateStatsY.getSlope();
            estimate[2][0] = (float) estimateStatsZ.getSlope();

            // A second per-axis value is formed by dividing samples.b(i, 0) by 400, for comparison
            // with the estimate.
            averages[0][0] = (float) (samples.getEntry(0, 0) / 400);
            averages[1][0] = (float) (samples.getEntry(1, 0) / 400);
            averages[2][0] = (float) (samples.getEntry(2, 0) / 400);

            // If any axis has a gyro standard deviation above half of its |mean|, or its two values
            // differ by more than 0.01, all three axes are zeroed together.
            if(gyroStatsX.getStandardDeviation() > Math.abs(gyroStatsX.getMean()) * 0.5 ||
                    gyroStatsY.getStandardDeviation() > Math.abs(gyroStatsY.getMean()) * 0.5 ||
                    gyroStatsZ.getStandardDeviation() > Math.abs(gyroStatsZ.getMean()) * 0.5 ||
                    Math.abs(estimate[0][0] - averages[0][0]) > 0.01 ||
                    Math.abs(estimate[1][0] - averages[1][0]) > 0.01 ||
                    Math.abs(estimate[2][0] - averages[2][0]) > 0.01) {
                estimate[0][0] = 0;
                estimate[1][0] = 0;
                estimate[2][0] = 0;
            }
            finished = 1;
        }

        // After 1000 updates in total without an estimate, the estimate is zeroed on every axis and
        // the estimator is marked finished.
        if (totalSamples == 1000 && finished == 0) {
            estimate[0][0] = 0;
            estimate[1][0] = 0;
            estimate[2][0] = 0;
            finished = 1;
        }
    }

    public int isFinished() {
        return finished;
    }
}
