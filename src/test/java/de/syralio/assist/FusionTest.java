/*
 * Drives ServiceListener, with fusion and logging on, through Robolectric's shadow sensors and
 * hand-built device contexts, then checks what reaches LocatingClient. Twelve server positions and
 * 450 still frames end the warm-up, and sixteen simulated steps follow, first east and then north.
 * The test counts the IMU position messages, checks where the track went, and compares the log
 * file line by line with those messages.
 */
package de.syralio.assist;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import de.syralio.assist.io.ServiceListeners.TelolibMessage;
import de.syralio.assist.io.net.rpc.result.DeviceContextImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FusionTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
    private final List<Sensor> installed = new ArrayList<>();
    private ServiceListener listener;

    /**
     * Sends one event to each installed sensor of the given type, stamped with System.nanoTime so
     * successive events carry real elapsed time.
     */
    private void sense(int type, float... values) {
        for (Sensor sensor : installed) {
            if (sensor.getType() == type) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setValues(values).setTimestamp(System.nanoTime()).build());
            }
        }
    }

    /** One frame: orientation (azimuth in degrees), gyroscope with a small bias, acceleration. */
    private void frame(float azimuth, float verticalAcceleration) {
        sense(Sensor.TYPE_ORIENTATION, azimuth, 0, 0);
        sense(Sensor.TYPE_GYROSCOPE, 0.002f, -0.003f, 0.001f);
        sense(Sensor.TYPE_ACCELEROMETER, 0, 0, verticalAcceleration);
    }

    private void position(double x, double y) throws Exception {
        // Builds a belief with a position (time in seconds) and one receiver in line of sight. It
        // goes straight to the listener's callback as a status-0 device context, with no server
        // involved.
        JSONObject belief = new JSONObject().put("position", new JSONObject().put("x", x).put("y", y).put("z", 1.2)
                .put("sigma", 0.1).put("t", System.currentTimeMillis() / 1000.0)).put("received", new JSONObject().put("R1", 1));
        listener.getCallback().onDeviceContext(new DeviceContextImpl(new JSONObject().put("status", 0).put("belief", belief)));
    }

    @Test
    public void stillWarmUpThenStepsGiveFusedPositions() throws Exception {
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensors).addSensor(sensor);
            installed.add(sensor);
        }
        LocatingClient client = new LocatingClient();
        listener = new ServiceListener(client, application);
        listener.enableFusion(true);
        listener.startLogging();
        double x = 5, y = 5;
        for (int i = 0; i < 12; i++) {
            // x cycles through 5, 5.01 and 5.02, a jitter of up to 2 cm.
            position(x + 0.01 * (i % 3), y);
        }
        for (int i = 0; i < 450; i++) {
            frame(90, 9.81f);
        }
        // client.positions grows by one per position() call, here 12.
        assertEquals(12, client.positions.size());
        // the warm-up (stationarity, gravity, gyro bias) is over: IMU positions now follow each frame
        int warm = imu(client).size();
        // Of the 450 still frames, about 50 yield IMU positions, so these start near the 400th
        // frame.
        assertTrue("from the 400th still frame on: " + warm, warm >= 45 && warm <= 55);
        // steps to the east (azimuth 90), then to the north (azimuth 0), 0.5 s each at 50 Hz
        for (int step = 0; step < 16; step++) {
            float azimuth = step < 8 ? 90 : 0;
            for (int i = 0; i < 25; i++) {
                // Each step adds a half-sine of up to 4 m/s² over its first 10 frames, peaking at
                // i = 5, followed by 15 flat frames. With the 20 ms sleeps, a step lasts about 0.5
                // s.
                frame(azimuth, 9.81f + (i < 10 ? (float) (4 * Math.sin(Math.PI * i / 10)) : 0));
                if (i % 10 == 0) {
                    // A server position arrives every 10 frames, 0.28 m further each time. That
                    // makes 3 per step, so 8 steps move x from 5 to 11.72, and the next 8 move y
                    // the same way.
                    if (step < 8) x += 0.28; else y += 0.28;
                    position(x, y);
                }
                Thread.sleep(20);
            }
        }
        List<TelolibMessage> imu = imu(client);
        // Every frame after the warm-up yields exactly one IMU position.
        assertEquals(warm + 16 * 25, imu.size());
        // the fused positions reach the client with the server's, and the IMU track walked east,
        // then north, ending near the last position
        assertEquals(12 + 16 * 3, client.positions.size());
        // This is the message for the last frame of the eighth step, where the east leg ends.
        JSONObject east = imu.get(warm + 8 * 25 - 1).getJSONObject(), last = imu.get(imu.size() - 1).getJSONObject();
        assertTrue(east.toString(), east.getDouble("x") > 9 && Math.abs(east.getDouble("y") - 5) < 1);
        assertTrue(last.toString(), Math.hypot(last.getDouble("x") - x, last.getDouble("y") - y) < 1.5 && last.getDouble("y") > 9);
        listener.stopLogging();
        // Reads the first file in the Data folder and takes it as this run's log.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "Data").listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // There is one log line per IMU message, each written as x;y.
        assertEquals(imu.size(), log.split("\n").length);
        assertEquals(east.getDouble("x") + ";" + east.getDouble("y"), log.split("\n")[warm + 8 * 25 - 1]);
    }

    private static List<TelolibMessage> imu(LocatingClient client) {
        List<TelolibMessage> imu = new ArrayList<>();
        for (TelolibMessage message : client.messages) {
            // Skips null messages and keeps only the IMU_POSITION ones.
            if (message != null && message.getMessageType() == TelolibMessage.MessageType.IMU_POSITION) {
                imu.add(message);
            }
        }
        return imu;
    }
}
