package de.syralio.assist.estimation;

import de.syralio.assist.sensor.motion.math.Constants;

import org.apache.a.a.c.a.c_2;
import org.apache.a.a.c.c.a;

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
    private org.apache.a.a.b.c gyroVector = new org.apache.a.a.b.c(3, 1);
    private org.apache.a.a.b.c accelVector = new org.apache.a.a.b.c(3, 1);
    private org.apache.a.a.b.c gravityBuffer = new org.apache.a.a.b.c(1, 1);
    //Statistics for the gravity estimation
    a magnitudeStats = new a(true);
    //Statistics as a buffer for average calculation
    c_2 biasStats = new c_2();

    public GravityEstimator() {
    }

    public static float getGravity() { return gravity; }

    public void update(double accelerometerX, double accelerometerY, double accelerometerZ,
                       double rotationX, double rotationY, double rotationZ) {
        //Calculate the norm of the rotational velocity
        gyroVector.b(0, 0, rotationX);
        gyroVector.b(1, 0, rotationY);
        gyroVector.b(2, 0, rotationZ);

        rotationNorm = (float) gyroVector.b();

        //Calculate the norm of the acceleration
        accelVector.b(0, 0, accelerometerX);
        accelVector.b(1, 0, accelerometerY);
        accelVector.b(2, 0, accelerometerZ);

        accelNorm = (float) accelVector.b();

        ++totalSamples;

        //If the norm is less than a value
        if (rotationNorm < Constants.FIVE_DEGREES_RAD && finished == 0) {
            gravityBuffer.a(0, 0, accelNorm);
            biasStats.a(accelNorm);
            magnitudeStats.a(sampleCount + 1, gravityBuffer.b(0, 0));
            ++sampleCount;
        }
        // At 400 accepted samples, the estimate falls back to 9.81 if the two computed values
        // differ by more than 0.05 or biasStats.c() exceeds 1.
        if (sampleCount == 400) {
            gravity = (float) magnitudeStats.c();
            averageGravity = (float) (gravityBuffer.b(0, 0) / 400);
            if(Math.abs(gravity - averageGravity) > 0.05 || biasStats.c() > 1) {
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
