/*
 * Drives LocatingService end to end under Robolectric against a local PositioningServer built from
 * the tests' hall data. ServiceHost plays Android's part in the service's life,
 * LocatingServiceControl with a ServiceListener is the client app's side, LocatingClient records
 * each callback, and its await runs the main loop so those callbacks arrive. Most tests call
 * start(), which waits for two positions; the others build the same pieces by hand. After each
 * test, stop() stops the service through its own handler, stops the server and switches the BLE
 * and log settings back off in the settings singleton. Private service fields are read through
 * ReflectionHelpers.
 */
package de.syralio.assist;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;

import de.syralio.assist.data.Belief;
import de.syralio.assist.io.ServiceListeners.AllDevicesContextListener;
import de.syralio.assist.io.ServiceListeners.TelolibMessage.MessageType;
import de.syralio.assist.io.audio.ChirpManager;
import de.syralio.standin.PositioningServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static de.syralio.assist.LocatingClient.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocatingServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets its own host and client with
     * empty records.
     */
    private final ServiceHost host = new ServiceHost();
    private final LocatingClient client = new LocatingClient();
    private JSONObject data;
    /**
     * stop() uses server and service after every test, so each test must assign both before it can
     * fail.
     */
    private PositioningServer server;
    private LocatingService service;
    private ServiceListener listener;
    private LocatingServiceControl control;

    @Before
    public void prepare() throws Exception {
        // Read afresh for each test, so a change to the data (as the timeout in
        // lostServerIsReportedAndLocatingRecovers) stays in that test.
        data = LocatingClient.hall();
        // The password the hall data expects; wrongPasswordKeepsTryingToLogIn sets another one
        // instead.
        LocatingServiceSettings.getInstance().RPCPwd = "hall-secret";
    }

    private void start() throws Exception {
        server = new PositioningServer(data, 0);
        // The service must be provided before the control binds, so that binding connects to this
        // service's binder.
        service = host.provide(LocatingService.class);
        listener = new ServiceListener(client, application);
        control = new LocatingServiceControl(application, listener);
        control.setServerAddress(server.address());
        control.startLocatingService();
        // Turns the queued start request into the service's start command.
        host.run();
        // Two positions, so tests may read the first and second of them.
        assertTrue("located", await(15, () -> client.positions.size() >= 2));
    }

    /**
     * The client stops the service; as Android may, the service's handler finishes what that posted
     * before the host destroys the service (once stopped, the handler's looper has quit: post refuses).
     */
    private void stopService() throws Exception {
        control.stopLocatingService();
        CountDownLatch handled = new CountDownLatch(1);
        // post returns false when the handler's looper has already quit; then there is nothing to
        // wait for.
        if (((Handler) ReflectionHelpers.getField(service, "mServiceHandler")).post(handled::countDown)) {
            assertTrue("service handler done", handled.await(30, TimeUnit.SECONDS));
        }
        // Only after the handler drained does the host destroy the service, so its stop work is
        // not cut off.
        host.run();
    }

    @After
    public void stop() throws Exception {
        stopService();
        server.stop();
        // The settings are one shared instance; flags a test switched on are reset so they do not
        // carry into the next test.
        LocatingServiceSettings.getInstance().getBleSettings().setEnabled(false);
        LocatingServiceSettings.getInstance().LOG_ENABLED = false;
    }

    private ChirpManager chirps() {
        // The field's type is inferred from this method's return type.
        return ReflectionHelpers.getField(service, "audioManager");
    }

    @Test
    public void startLocatesTheDeviceOnTheServersPath() throws Exception {
        start();
        assertEquals(1, client.started);
        // These coordinates are the first two points of the server's path in the hall data.
        assertEquals(1.0, client.positions.get(0).getX(), 1e-9);
        assertEquals(1.5, client.positions.get(1).getX(), 1e-9);
        assertEquals(1.2, client.positions.get(1).getY(), 1e-9);
        assertTrue(await(2, () -> client.message(MessageType.CONNECTION, 0) != null
                && client.message(MessageType.DEVICE_SLOT_ID, 1) != null && client.message(MessageType.STATUS, 0) != null
                && client.message(MessageType.PARAMS, 0) != null && client.message(MessageType.INFO, 0) != null));
        assertEquals("18000 20000 0.02 0.3", client.message(MessageType.PARAMS, 0).getMessage());
        assertEquals("false\tHall A, 3 receivers", client.message(MessageType.INFO, 0).getMessage());
        // The chirp plays as soon as locating has started.
        assertTrue(chirps().isPlaying());
        // the sound check set the stream to the device's default share
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The check is enabled before the volume drops, so the drop is what it reacts to.
        control.enableVolumeCheck();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The change is announced on the music volume's settings URI, which is what the volume
        // check observes.
        application.getContentResolver().notifyChange(android.provider.Settings.System.getUriFor("volume_music"), null);
        assertTrue("volume alert", await(2, () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null));
    }

    @Test
    public void pauseAndResumeFollowTheActivityAndStopLogsOut() throws Exception {
        start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        // Lets polls already under way finish, so the count below is taken after the pause has
        // taken hold.
        Thread.sleep(500);
        int polls = server.calls("getContext");
        Thread.sleep(600);
        // No context poll in 600 ms shows that the paused activity stopped polling.
        assertEquals(polls, server.calls("getContext"));
        activity.resume();
        // More than one new poll, so polling has really resumed rather than one late call
        // arriving.
        assertTrue("polling again", await(5, () -> server.calls("getContext") > polls + 1));
        // resuming a stopped service leaves it working
        control.sendMessage(LocatingService.Action.STOP_LOCATING);
        control.resume();
        assertTrue("receivers after resume", await(5, () -> !client.receivers.isEmpty()));
        stopService();
        // (Robolectric's unbindService disconnects too, unlike Android's)
        assertTrue("stopped", await(5, () -> client.stopped >= 1 && server.calls("logout") >= 1));
        assertTrue(await(2, () -> client.message(MessageType.LOGOUT, 0) != null));
    }

    @Test
    public void newAddressConfigurationReceiversAndSlot() throws Exception {
        // AtomicReference holders let the method references store values from other threads and
        // keep the locals effectively final.
        final AtomicReference<Configuration> details = new AtomicReference<>();
        final AtomicReference<Integer> slot = new AtomicReference<>();
        start();
        // set returns the listener, so both listeners are added in one chain.
        listener.set((de.syralio.assist.io.ServiceListeners.ConfigurationDetailsListener) details::set)
                .set((de.syralio.assist.io.ServiceListeners.SlotIdListener) slot::set);
        control.getReceiverLocations();
        assertTrue("receivers", await(5, () -> client.receivers.size() > 0));
        assertEquals(3, client.receivers.get(0).size());
        control.getConfiguration();
        assertTrue("configuration", await(5, () -> details.get() != null));
        assertEquals(server.address(), details.get().getServerAddress());
        // The address is also kept in the "pref" shared preferences.
        assertEquals(server.address(), application.getSharedPreferences("pref", 0).getString("ServerAddress", null));

        // A second server with the same data, to which the service is moved.
        PositioningServer second = new PositioningServer(data, 0);
        try {
            // a host name without a dot or scheme is kept, with "http://" before it
            control.setServerAddressAndRestart(second.address().replace("http://127.0.0.1", "localhost"));
            assertTrue("moved", await(15, () -> second.calls("getContext") >= 2));
            // Moving logs in exactly once on the new server.
            assertEquals(1, second.calls("login"));
            assertTrue("all contexts from the new server", await(5, () -> second.calls("getAllContexts") >= 1));
            assertTrue(await(5, () -> slot.get() != null));
            // Cleared so the value awaited next comes from the getSlotID request and not from the
            // move.
            slot.set(null);
            control.getSlotID();
            assertTrue(await(5, () -> slot.get() != null && slot.get() == 1));
            control.refresh();
            // Counted just before the restart, so the wait needs a login caused by it.
            int logins = second.calls("login");
            control.restartLocatingService();
            assertTrue("logged in again", await(15, () -> second.calls("login") > logins));
        } finally {
            // Stops the second server even when an assertion above fails.
            second.stop();
        }
    }

    @Test
    public void wrongPasswordKeepsTryingToLogIn() throws Exception {
        LocatingServiceSettings.getInstance().RPCPwd = "guess";
        server = new PositioningServer(data, 0);
        service = host.provide(LocatingService.class);
        control = new LocatingServiceControl(application, new ServiceListener(client, application));
        control.setServerAddress(server.address());
        control.startLocatingService();
        host.run();
        // With a wrong password, login is tried again and again, and no position ever reaches the
        // client.
        assertTrue("login tried again", await(15, () -> server.calls("login") >= 2));
        assertTrue(client.positions.isEmpty());
    }

    @Test
    public void firstStartWithoutConfigurationLeavesTheServiceRunning() throws Exception {
        // The server is never used here, but stop() stops it after the test.
        server = new PositioningServer(data, 0);
        service = host.provide(LocatingService.class);
        control = new LocatingServiceControl(application, new ServiceListener(client, application));
        // START_LOCATING is sent before the service is started and without a server address.
        control.sendMessage(LocatingService.Action.START_LOCATING);
        control.startLocatingService();
        host.run();
        // the service's handler is still there to stop it
        stopService();
    }

    @Test
    public void allContextsAndInstallation() throws Exception {
        final AtomicReference<Map<String, Belief>> all = new AtomicReference<>();
        start();
        // A static field, so any service instance reports to this listener.
        LocatingService.allDevicesContextListener = all::set;
        control.sendMessage(LocatingService.Action.EXECUTE_ALL_CONTEXT);
        assertTrue(await(5, () -> all.get() != null));
        // "7" is a device in the hall data, at x = 4.
        assertEquals(4.0, all.get().get("7").getPosition().getX(), 1e-9);
        assertTrue(await(5, () -> client.message(MessageType.EXTENSION, 0) != null));
        assertEquals("Hall A", client.message(MessageType.EXTENSION, 0).getJSONObject()
                .getJSONObject("installation").getString("name"));
    }

    @Test
    public void statusRepliesAndExpiredCookiesLogInAgain() throws Exception {
        start();
        // Status 1 in the server's replies makes the service fetch parameters.
        server.setStatus(1);
        assertTrue("status 1 fetches parameters", await(5, () -> server.calls("getParams") >= 1));
        // status 2 in a context both restarts the service (a new cookie check) and forces a login;
        // on every order of the threads one of them reaches the server and locating starts over
        // (the STATUS 2 message is not awaited: a restart can drop it from the executor's queue)
        int pings = server.calls("ping"), loginsBefore = server.calls("login");
        server.setStatus(2);
        assertTrue("status 2 starts over", await(30,
                () -> server.calls("login") > loginsBefore || server.calls("ping") > pings));
        server.setStatus(0);
        // Counted after status 0 returns, so the wait needs new positions from a working service.
        int positions = client.positions.size();
        assertTrue("locating goes on", await(30, () -> client.positions.size() > positions + 2));
        int logins = server.calls("login");
        // Every session cookie turns invalid, so the next call must log in again.
        server.expireSessions();
        assertTrue("an expired cookie logs in again", await(15, () -> server.calls("login") > logins));
        int later = client.positions.size();
        // After logging in again, locating goes on.
        assertTrue(await(10, () -> client.positions.size() > later + 2));
    }

    @Test
    public void lostServerIsReportedAndLocatingRecovers() throws Exception {
        // Put into the data before start, so the server is built with it.
        data.put("timeout", 1);
        start();
        server.stop();
        // The lost connection arrives with code -1.
        assertTrue("lost", await(15, () -> client.message(MessageType.LOST_INTERNET_CONNECTION, -1) != null));
        server.restart();
        int positions = client.positions.size();
        // After the server is back, at least three new positions must arrive.
        assertTrue("recovered", await(20, () -> client.positions.size() > positions + 2));
    }

    @Test
    public void mutedBeliefAndHeadsetMuteTheChirp() throws Exception {
        start();
        server.setMuted(true);
        // Muting stops the chirp as well.
        assertTrue("muted", await(5, () -> chirps().isMuted() && !chirps().isPlaying()));
        server.setMuted(false);
        assertTrue("unmuted", await(5, () -> chirps().isPlaying()));
        // Paused first, so the headset broadcast is handled while the service is paused.
        control.pause();
        Thread.sleep(400);
        // Sticky, so the intent stays there for receivers registered later too.
        application.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue("headset", await(5, () -> chirps().isMuted()));
        application.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Unplugging unmutes, and the chirp plays again.
        assertTrue(await(5, () -> !chirps().isMuted() && chirps().isPlaying()));
        control.saveSignal();
        File folder = new File(Environment.getExternalStorageDirectory(), "GoldCodes");
        // saveSignal writes one file into the GoldCodes folder on external storage.
        assertTrue("saved", await(5, () -> folder.listFiles() != null && folder.listFiles().length == 1));
    }

    @Test
    public void bleAveragesGoToTheServer() throws Exception {
        // Both are set before start so the service starts its BLE scan with a 300 interval.
        LocatingServiceSettings.getInstance().getBleSettings().setEnabled(true).setInterval(300);
        // Robolectric's package manager must report BLE, or the scan would not start.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Waits until the service has registered its scan callback with the scanner.
        assertTrue(await(5, () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice beacon = adapter.getRemoteDevice("00:11:22:33:44:55");
        for (int rssi : new int[]{-60, -64, -71}) {
            // Three readings from one beacon, fed straight into the service's callback.
            scan.onScanResult(1, new ScanResult(beacon, null, rssi, 0));
        }
        assertTrue("sent", await(5, () -> server.bluetooth().stream().anyMatch(bt -> bt.has("00:11:22:33:44:55"))));
        // the average of -60, -64 and -71
        assertEquals(-65, server.bluetooth().stream().filter(bt -> bt.has("00:11:22:33:44:55")).findFirst().get()
                .getInt("00:11:22:33:44:55"));
        // The client gets a BLE message with code 1.
        assertTrue(await(2, () -> client.message(MessageType.BLE, 1) != null));
        // the scan stopped here is stopped once more when the service stops (stop waits for it)
        control.sendMessage(LocatingService.Action.STOP_BLE_SCAN);
    }

    @Test
    public void serviceLogAndImuLogAreWritten() throws Exception {
        // Logging is on before start, so the service's start line is logged.
        LocatingServiceSettings.getInstance().LOG_ENABLED = true;
        start();
        listener.startLogging();
        stopService();
        // The service stops while logging runs, so its stop lines go to the log.
        listener.stopLogging();
        File logs = new File(Environment.getExternalStorageDirectory(), "Syralio/logs");
        AtomicReference<String> log = new AtomicReference<>("");
        // the logger writes on a thread of its own: the file can be there before its lines are
        assertTrue("service log", await(5, () -> {
            File[] files = logs.listFiles();
            if (files != null && files.length > 0) {
                // The first log file is read again on each try until its lines are there.
                log.set(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
            }
            return log.get().contains("stop suppliers\n");
        }));
        // The whole log is the assertion's message, so a failure shows what was written.
        assertTrue(log.get(), log.get().contains("Locatingservice:  start\n"));
    }
}
