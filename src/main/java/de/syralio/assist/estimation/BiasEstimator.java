package de.syralio.assist.estimation;

import de.syralio.assist.sensor.motion.math.Constants;

import org.apache.a.a.c.a.c_2;
import org.apache.a.a.c.c.a;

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
    private org.apache.a.a.b.c gyroVector = new org.apache.a.a.b.c(3, 1);
    private org.apache.a.a.b.c accelVector = new org.apache.a.a.b.c(3, 1);
    private org.apache.a.a.b.c samples = new org.apache.a.a.b.c(3, 1);
    //Statistics for gyro bias estimation in xyz
    a estimateStatsX = new a(true);
    a estimateStatsY = new a(true);
    a estimateStatsZ = new a(true);
    //Statistics as a buffer for average calculation
    c_2 gyroStatsX = new c_2();
    c_2 gyroStatsY = new c_2();
    c_2 gyroStatsZ = new c_2();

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
        gyroVector.b(0, 0, rotationX);
        gyroVector.b(1, 0, rotationY);
        gyroVector.b(2, 0, rotationZ);

        gyroNorm = (float) gyroVector.b();

        //Calculate the norm of the acceleration
        accelVector.b(0, 0, accelerometerX);
        accelVector.b(1, 0, accelerometerY);
        accelVector.b(2, 0, accelerometerZ);

        accNorm = (float) accelVector.b();

        ++totalSamples;

        //If the acceleration magnitude is close to gravity and the rotational velocity is small
        if (accNorm < 10.006201f && accNorm > 9.5157f && gyroNorm < Constants.FIVE_DEGREES_RAD && finished == 0) {
            samples.a(0, 0, rotationX);
            samples.a(1, 0, rotationY);
            samples.a(2, 0, rotationZ);

            estimateStatsX.a(sampleCount + 1, samples.b(0, 0));
            estimateStatsY.a(sampleCount + 1, samples.b(1, 0));
            estimateStatsZ.a(sampleCount + 1, samples.b(2, 0));
            gyroStatsX.a(rotationX);
            gyroStatsY.a(rotationY);
            gyroStatsZ.a(rotationZ);
            ++sampleCount;
        }
        // At 400 accepted samples, one estimate per axis is taken from the estimateStats objects.
        if (sampleCount == 400) {
            estimate[0][0] = (float) estimateStatsX.c();
            estimate[1][0] = (float) estimateStatsY.c();
            estimate[2][0] = (float) estimateStatsZ.c();

            // A second per-axis value is formed by dividing samples.b(i, 0) by 400, for comparison
            // with the estimate.
            averages[0][0] = (float) (samples.b(0, 0) / 400);
            averages[1][0] = (float) (samples.b(1, 0) / 400);
            averages[2][0] = (float) (samples.b(2, 0) / 400);

            // If any axis has gyroStats.c() above half of |gyroStats.a()|, or its two values differ
            // by more than 0.01, all three axes are zeroed together.
            if(gyroStatsX.c() > Math.abs(gyroStatsX.a()) * 0.5 ||
                    gyroStatsY.c() > Math.abs(gyroStatsY.a()) * 0.5 ||
                    gyroStatsZ.c() > Math.abs(gyroStatsZ.a()) * 0.5 ||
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
