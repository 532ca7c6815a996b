package de.syralio.assist.sensor.motion.math;

/**
 * Shared math constants; PI is computed as 4 * atan(1) in float precision.
 */
public class Constants {
    /** Pi */
    public static final float PI = (float)(4f * Math.atan(1f));

    /** Degrees to radians */
    public static final float DEG_TO_RAD = PI / 180f;

    /** Radians to degrees */
    public static final float RAD_TO_DEG = 180f / PI;

    /** 4x4 identity matrix times 2 */
    public static final float[][] IDENTITY4_X2 = { {2,0,0,0}, {0,2,0,0}, {0,0,2,0}, {0,0,0,2} };

    /** 2x2 identity matrix */
    public static final float[][] IDENTITY2 = { {1,0}, {0,1} };


    /**
     * Angle thresholds in radians: 5 degrees is about 0.0873 and 20 degrees is about 0.349.
     */
    public static final float FIVE_DEGREES_RAD = 5*DEG_TO_RAD;
    public static final float TWENTY_DEGREES_RAD = 20*DEG_TO_RAD;

}
