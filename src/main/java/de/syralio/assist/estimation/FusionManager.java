package de.syralio.assist.estimation;

import android.app.Application;
import android.os.Parcel;

import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;
import de.syralio.assist.sensor.motion.Vector3;

/**
 * Thin facade; every method delegates to the PositionTracker, which also receives the callback for
 * fused results.
 */
public class FusionManager {

    Vector3[] sensorBuffer = new Vector3[4];
    PositionTracker filter;
    Parcel parcel = Parcel.obtain();
    PositionCallback callback;

    /**
     * Creates the fusion engine.
     *
     * @param application the application
     * @param callback to feed fused positions to
     */
    public FusionManager(Application application, PositionCallback callback) {
        this.callback = callback;
        filter = new PositionTracker(callback);
    }

    /**
     * Shuts down the fusion engine.
     *
     */
    public void stop() {
        // Stopping only asks the tracker to write its log.
        filter.writeLog();
    }

    /**
     * Supplies the engine with contextual information found by a positioning client service.
     * @param context the device context
     */
    public void feedContext(DeviceContext context) {
        filter.updateFromContext(context);
    }

    /**
     * Supplies the engine with a position from the service.
     *
     * @param position the position
     */
    public void feedPosition(Position position) {
        // Positions are stamped with the wall-clock time of arrival, not the time carried in the
        // Position.
        filter.updateFromPosition(position, System.currentTimeMillis());
    }

    /**
     * Supplies the engine with IMU data.
     *
     * @param newSamples the new sensor samples
     */
    public void feedSamples(Vector3[] newSamples) {
        filter.onSamples(newSamples);
    }

    /**
     * Starts the logging.
     */
    public void startLogging() { filter.startLogging(); }

    /**
     * Stops the logging.
     *
     * @return the value reported by the tracker
     */
    public float stopLogging() { return filter.stopLogging(); }

    /**
     * Resets the {@link PositionTracker} in {@link #filter}.
     */
    public void reset() {
        // Resetting maps to the tracker's flush.
        filter.flush();
    }

    public interface PositionCallback {

        /**
         * Simple fused position callback.
         *
         * @param position the fused result
         */
        void onPosition(Position position);


        /**
         * Advanced fused position callback.
         *
         * @param position the fused result
         * @param mode describing the fusion mode
         */
        void onPositionMode(Position position, int mode);
    }
}
