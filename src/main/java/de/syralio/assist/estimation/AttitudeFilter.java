package de.syralio.assist.estimation;

import de.syralio.assist.sensor.motion.math.Constants;

/**
 * Step and heading detector. The acceleration's magnitude less gravity is smoothed; a step is a
 * peak above STEP_THRESHOLD, taken when the magnitude falls back below it and at least
 * MIN_STEP_INTERVAL_MS after the previous step. Its length follows the Weinberg model from the
 * swing between the valley before the peak and the peak; its heading is the orientation sensor's
 * azimuth (degrees clockwise from north) turned into the position frame: radians
 * counter-clockwise from the x axis, with x east and y north.
 */
public class AttitudeFilter {
    static final float STEP_THRESHOLD = 1.2f;
    static final double MIN_STEP_INTERVAL_MS = 250;
    static final float WEINBERG_K = 0.45f;
    /** Time constant of the smoothing, in ms. */
    static final double SMOOTHING_MS = 40;

    private final MathUtils mathUtils = new MathUtils();
    private boolean primed = false;
    private float smoothed = 0;
    private float peak = 0;
    private float valley = 0;
    private float peakHeading = 0;
    private double peakTime = 0;
    private double lastStepTime = -MIN_STEP_INTERVAL_MS;

    /**
     * One accelerometer sample: orientation (degrees), gyroscope (rad/s), acceleration (m/s²) at
     * time t (ms). out gets the step's time (ms), length, heading and 1 in out[3] when a step ends
     * in this call, else 0 in out[3] and the rest unchanged.
     */
    public void update(float ox, float oy, float oz, float gx, float gy, float gz,
                       float ax, float ay, float az, double t, double lastT, float tF, float[] out) {
        out[3] = 0;
        float gravity = GravityEstimator.getGravity() > 0 ? GravityEstimator.getGravity() : 9.81f;
        float magnitude = (float) Math.sqrt(ax * ax + ay * ay + az * az) - gravity;
        if (!primed || t <= lastT) {
            smoothed = magnitude;
            primed = true;
        } else {
            float alpha = (float) ((t - lastT) / (SMOOTHING_MS + t - lastT));
            smoothed += alpha * (magnitude - smoothed);
        }

        if (smoothed > STEP_THRESHOLD) {
            if (smoothed > peak) {
                peak = smoothed;
                peakTime = t;
                peakHeading = mathUtils.wrapAngle(Constants.PI / 2 - ox * Constants.DEG_TO_RAD);
            }
            return;
        }
        if (peak > STEP_THRESHOLD && peakTime - lastStepTime >= MIN_STEP_INTERVAL_MS) {
            out[0] = (float) peakTime;
            out[1] = WEINBERG_K * (float) Math.pow(peak - valley, 0.25);
            out[2] = peakHeading;
            out[3] = 1;
            lastStepTime = peakTime;
        }
        if (peak > STEP_THRESHOLD) {
            valley = smoothed;
        }
        peak = 0;
        valley = Math.min(valley, smoothed);
    }
}
