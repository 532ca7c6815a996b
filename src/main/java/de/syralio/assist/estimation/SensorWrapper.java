package de.syralio.assist.estimation;

import android.app.Application;

import de.syralio.assist.sensor.motion.SensorCollector;

import hugo.weaving.DebugLog;

/**
 * Wraps the engine that delivers sensor samples.
 */
public class SensorWrapper {

    private ActivityLifecycleTracker engine;

    /**
     * The engine that is responsible for the lifecycle of the sensor listener is instantiated.
     * Sensor data is controlled via the {@link #setEnabled(boolean)} method.
     *
     * @param application the application
     * @param listener receives the sensor samples
     */
    public SensorWrapper(Application application, SensorCollector.SampleListener listener) {
        // The lifecycle tracker owns the sensor listener. Samples reach the listener as controlled
        // by setEnabled.
        engine = new ActivityLifecycleTracker(application, listener);
    }

    /**
     * Sets the sensor to be enabled or disabled.
     *
     * @param enabled true to enable the sensor, false to disable it
     */
    @DebugLog
    public void setEnabled(boolean enabled) {
        // Delegates directly, so enabling twice is handled by the tracker.
        engine.setActive(enabled);
    }
}
