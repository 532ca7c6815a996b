/*
 * Checks the estimation classes on inputs whose answers can be worked out by hand: one
 * KalmanFilter update, steps that AttitudeFilter finds in synthetic accelerations, the heading
 * offset PathTracker learns from positions and steps on a straight path, a constant gyro bias from
 * BiasEstimator and stillness from StationarityDetector. Each test builds its objects fresh and
 * feeds them a fixed sequence, so the results depend only on the loops here.
 */
package de.syralio.assist.estimation;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EstimationRulesTest {
    @Test
    public void kalmanStepThroughTheMatrixStandIns() {
        KalmanFilter filter = new KalmanFilter();
        // constant velocity: F = [[1,1],[0,1]], P = I, Q = 0, H = I, R = I, x = (1, 1), z = (3, 1)
        RealMatrix f = new Array2DRowRealMatrix(new double[][]{{1, 1}, {0, 1}});
        RealMatrix identity = new Array2DRowRealMatrix(new double[][]{{1, 0}, {0, 1}});
        // new Array2DRowRealMatrix(2, 2) is all zeros, the Q = 0 of the comment above.
        filter.update(new Array2DRowRealMatrix(new double[][]{{1}, {1}}), identity, new Array2DRowRealMatrix(new double[][]{{3}, {1}}), identity, f,
                new Array2DRowRealMatrix(2, 2), identity);
        // P' = [[2,1],[1,1]], K = P'(P'+I)^-1 = [[0.6,0.2],[0.2,0.4]], x' = Fx + K(z - HFx) = (2.6, 1.2)
        assertEquals(2.6, filter.getState().getEntry(0, 0), 1e-12);
        assertEquals(1.2, filter.getState().getEntry(1, 0), 1e-12);
    }

    /** Still, then a bump of the given height at 50 Hz, then 0.4 s still; the steps found. */
    private static List<float[]> walk(AttitudeFilter filter, float azimuth, float... bumps) {
        // Each bump takes 30 samples 20 ms apart, 600 ms, and t keeps running across bumps.
        List<float[]> steps = new ArrayList<>();
        double t = 0;
        for (float bump : bumps) {
            for (int i = 0; i < 30; i++, t += 20) {
                float[] out = new float[4];
                // Gravity 9.81 plus a half sine over the first 10 samples, peaking at the bump
                // height at i = 5; the other 20 samples are still.
                float a = 9.81f + (i < 10 ? (float) (bump * Math.sin(Math.PI * i / 10)) : 0);
                // The previous time, t - 20, goes in with t; out receives the result.
                filter.update(azimuth, 0, 0, 0, 0, 0, 0, 0, a, t, t - 20, (float) t, out);
                // out[3] == 1 marks a step, with its time in out[0], length in out[1] and heading
                // in out[2], as the asserts read them.
                if (out[3] == 1) {
                    steps.add(out);
                }
            }
        }
        return steps;
    }

    @Test
    public void stepDetectorFindsStepsWithLengthAndHeading() {
        List<float[]> east = walk(new AttitudeFilter(), 90, 4, 4, 4);
        // Three bumps of 4 give three steps.
        assertEquals(3, east.size());
        // Azimuth 90 comes out as heading 0.
        assertEquals(0, east.get(0)[2], 1e-6);
        // Expected length from the peak of 4 (the sine at i = 5 is 1), within 0.1.
        assertEquals(0.45 * Math.pow(4 * Math.sin(Math.PI * 0.5) * 0.9, 0.25), east.get(1)[1], 0.1);
        // each step's time is its peak, 600 ms apart
        assertEquals(600, east.get(2)[0] - east.get(1)[0], 40);
        List<float[]> north = walk(new AttitudeFilter(), 0, 4, 0.5f, 6);
        // a bump under the threshold is no step, and a harder one is a longer step
        assertEquals(2, north.size());
        // Azimuth 0 comes out as heading π/2.
        assertEquals(Math.PI / 2, north.get(0)[2], 1e-6);
        // The step from the bump of 6 is longer than the one from the bump of 4.
        assertEquals(true, north.get(1)[1] > north.get(0)[1]);
    }

    private static float fittedOffset(double offsetDegrees, float[] estimate) {
        PathTracker tracker = new PathTracker();
        double path = Math.toRadians(20), offset = Math.toRadians(offsetDegrees);
        float[] states = new float[8];
        // 201 updates, every 100 ms from 0 to 20 s.
        for (int ms = 0, k = 0; ms <= 20000; ms += 100) {
            // positions every 200 ms at 1 m/s along 20 degrees, steps every 500 ms whose heading is
            // the walked one less the offset
            if (ms % 200 == 0) {
                states[1] = (float) (ms / 1000.0 * Math.cos(path));
                states[2] = (float) (ms / 1000.0 * Math.sin(path));
            }
            if (ms % 500 == 0) {
                // Step lengths cycle from 0.500 to 0.504 as k counts steps.
                states[3] = (float) (0.5 + 0.001 * (k++ % 5));
                states[4] = (float) (path - offset);
            }
            states[0] = ms;
            // states[6] and states[7] hold the same values on every update.
            states[6] = 3;
            states[7] = 0.1f;
            tracker.update(states, new float[5][2], new float[5][2], new float[2][8]);
        }
        estimate[0] = (float) tracker.getEstimateX();
        estimate[1] = (float) tracker.getEstimateY();
        // The learned offset is read from the private field bearingOffset and returned in degrees.
        return (float) Math.toDegrees((float) ReflectionHelpers.getField(tracker, "bearingOffset"));
    }

    @Test
    public void headingOffsetFitLearnsTheOffset() {
        float[] estimate = new float[2];
        // An offset of 30 degrees is learned within 0.5.
        assertEquals(30, fittedOffset(30, estimate), 0.5);
        // the dead-reckoned estimate lies on the walked line
        assertEquals(Math.tan(Math.toRadians(20)), estimate[1] / estimate[0], 0.02);
        // A negative offset is learned as well.
        assertEquals(-50, fittedOffset(-50, estimate), 0.5);
    }

    @Test
    public void negativeGyroBiasIsKept() {
        BiasEstimator estimator = new BiasEstimator();
        // 400 identical samples, whose last three values are the bias to be found.
        for (int i = 0; i < 400; i++) {
            estimator.update(0, 0, 9.81, 0.002, -0.003, 0.001);
        }
        // isFinished reports 1 once the estimate is done.
        assertEquals(1, estimator.isFinished());
        assertEquals(0.002, BiasEstimator.getEstimateX(), 1e-6);
        // The negative -0.003 comes back with its sign; the getters are static.
        assertEquals(-0.003, BiasEstimator.getEstimateY(), 1e-6);
    }

    @Test
    public void stillnessIsFoundOnceTheWindowHoldsOnlyStillSamples() {
        StationarityDetector detector = new StationarityDetector();
        for (int i = 0; i < 10; i++) {
            // Ten samples alternating between 0 and 1000 are far from still.
            detector.addSample(i % 2 * 1000, 0);
        }
        assertEquals(0, detector.isStationary());
        for (int i = 0; i < 10; i++) {
            // Ten samples between 5 and 5.1, second value 3; once they have replaced the noisy
            // ones it reports still.
            detector.addSample(5 + i % 2 * 0.1, 3);
        }
        assertEquals(1, detector.isStationary());
        // The Y result is the 3 passed in.
        assertEquals(3, StationarityDetector.getResultY(), 1e-6);
    }
}
