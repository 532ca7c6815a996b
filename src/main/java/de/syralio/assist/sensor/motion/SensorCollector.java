/*
 * Collects device motion readings from the accelerometer, magnetic field, orientation and
 * gyroscope sensors. It groups them into frames for one static listener. Each sensor event is
 * copied into the matching Vector3. Once orientation, accelerometer and gyroscope have each
 * reported since the last frame, the four vectors are passed as [accelerometer, orientation,
 * gyroscope, magnetic] and the ready flags are cleared. registerSensors creates the vectors the
 * events write into. release unregisters and drops the manager, and a later registerSensors
 * fetches the manager again.
 */
package de.syralio.assist.sensor.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorCollector implements SensorEventListener {

    public interface SampleListener{
        void onSamples(Vector3[] samples);
    }

    /**
     * Static, so it is shared by every instance. While it is null, completed frames are discarded.
     */
    public static SampleListener listener;

    // Define the vectors into which we collect the signals
    Vector3 orientation;
    Vector3 gyroscope;
    Vector3 magnetic;
    Vector3 accelerometer;

    private SensorManager sensorManager  = null;
    FrameAssembler assembler = new FrameAssembler();
    private Context       context;

    public SensorCollector(Context context){
        this.context = context;
    }

    /**
     * Stop the sensors from sending updates
     */
    public void release(){
        unregisterSensors();

        sensorManager = null;
    }

    /**
     * Register the sensor listeners
     */
    public void registerSensors() {

        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

        // All four sensors use game-rate delivery.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);

        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);

        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);

        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_GAME);

        // Start up the vectors
        orientation   = new Vector3();
        accelerometer = new Vector3();
        magnetic      = new Vector3();
        gyroscope     = new Vector3();
    }

    /**
     * Unregister the sensor listeners
     */
    public void unregisterSensors() {
        // Make sure they exist!
        if(sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /** Event listener: accuracy... nothing */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /** Event listener: Update state accordingly */
    public void onSensorChanged(SensorEvent event) {

        if(assembler!=null) {
            assembler.onSensorEvent(event);
            assembler.flushIfReady();
        }

    }

    /**
     *
     * Assmbles a set of four things: ori, acc, mag, gyr
     */
    private class FrameAssembler{

        /**
         * The same array and the same vectors are handed out on every frame, so a listener that
         * keeps samples must copy them.
         */
        Vector3[]      vectors;

        private boolean orientationReady;
        private boolean accelReady;
        private boolean magneticReady;
        private boolean gyroReady;

        private int     sampleCount    = 0;
        private String tag;

        public FrameAssembler(){

            reset();

            vectors = new Vector3[4];

        }

        public void reset(){
            orientationReady = false;
            accelReady  = false;
            magneticReady  = false;
            gyroReady  = false;

            sampleCount = 0;
            tag = "";
        }

        public void onSensorEvent(SensorEvent event){
            Vector3 vect;
            // Any other sensor type is ignored and sets no flag.
            switch(event.sensor.getType()) {
                case Sensor.TYPE_ORIENTATION:
                    orientationReady = true;
                    vect = orientation;
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    accelReady = true;
                    vect = accelerometer;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magneticReady = true;
                    vect = magnetic;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    gyroReady = true;
                    vect = gyroscope;
                    break;
                default:
                    return;
            }
            // Only the first three values are used.
            vect.setFromArray(event.values);
        }

        public void flushIfReady(){
            // Magnetic is not required. Its vector may hold a reading from an earlier frame, or
            // zeros if none has arrived. A device lacking any of the three required sensors never
            // produces a frame.
            if(orientationReady && accelReady && gyroReady) {
                vectors[0] = accelerometer;
                vectors[1] = orientation;
                vectors[2] = gyroscope;
                vectors[3] = magnetic;

                if(listener != null) {
                    listener.onSamples(vectors);
                }

                // Runs after the listener returns, so the next frame needs fresh events from all
                // three required sensors.
                reset();
            }
        }
    }
}
