/*
 * Tests SyralioSyncModule's start and stop against reference stations run through
 * ReferenceStationRun. The synced time must track the station's offset clock, read -1 when the
 * module is not running, and count local seconds when the reference never answers. Toasts report
 * each start and stop, and checkWifi accepts the SyralioM2M network but not another SSID. A shared
 * ServiceHost is run after each start and stop, and any station is stopped after every test.
 */
package de.syralio.telocatesyncmodule;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Context;

import de.syralio.assist.ServiceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static de.syralio.assist.LocatingClient.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyralioSyncModuleTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    @After
    public void stopStation() throws Exception {
        ReferenceStationRun.stop();
    }

    /**
     * Builds a module with fastSyncInterval(1), starts it and runs the shared host before
     * returning. stopSync pairs stop with host.run() the same way.
     */
    private SyralioSyncModule startSync(String reference) throws Exception {
        SyralioSyncModule module = new SyralioSyncModule.Builder(application, reference)
                .fastSyncInterval(1).build();
        module.start();
        host.run();
        return module;
    }

    private void stopSync(SyralioSyncModule module) throws Exception {
        module.stop();
        host.run();
    }

    @Test
    public void syncedTimeFollowsTheReferenceClock() throws Exception {
        // The offsets are an hour back and a day ahead, each with a fractional part.
        for (double offset : new double[]{-3600.25, 86400.5}) {
            ReferenceStationRun station = new ReferenceStationRun(offset);
            SyralioSyncModule module = startSync(station.address);
            assertEquals("Synchronization started", ShadowToast.getTextOfLatestToast());
            // A second start on a running module only toasts.
            module.start();
            assertEquals("Synchronization already started", ShadowToast.getTextOfLatestToast());
            // within a few rounds, also where the first answers came late on a busy machine
            assertTrue("synced", await(15, () -> Math.abs(station.clock() - module.getSyncedTime()) < 0.005));
            stopSync(module);
            // Each offset's station is stopped inside the loop before the next one starts, and the
            // @After stop runs again afterwards.
            ReferenceStationRun.stop();
        }
    }

    @Test
    public void stopEndsTheSync() throws Exception {
        SyralioSyncModule module = new SyralioSyncModule.Builder(application, "10.213.0.2").build();
        assertEquals(-1, module.getSyncedTime(), 0);
        module = startSync("10.213.0.2");
        stopSync(module);
        assertEquals("Synchronization stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, module.getSyncedTime(), 0);
        // A second stop only toasts.
        module.stop();
        assertEquals("Synchronization already stopped", ShadowToast.getTextOfLatestToast());
        // the port is free again once the receiving thread has left its receive call
        for (int i = 0; ; i++) {
            try {
                new java.net.DatagramSocket(10122).close();
                break;
            } catch (java.net.BindException stillBound) {
                if (i == 20) throw stillBound;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void silentReferenceLeavesLocalTime() throws Exception {
        SyralioSyncModule module = startSync("10.213.0.2");
        // After 2.5 s without answers, the synced time is expected to hold the local seconds since
        // start. The 2.3 to 3.5 bounds leave room for scheduling.
        Thread.sleep(2500);
        double synced = module.getSyncedTime();
        stopSync(module);
        assertTrue("local time since start: " + synced, synced > 2.3 && synced < 3.5);
    }

    @Test
    public void checkWifiWantsSyralioM2M() {
        // checkWifi needs ACCESS_WIFI_STATE granted, and the SSID of the shadow connection info
        // then decides the result.
        shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_WIFI_STATE);
        WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(info).setSSID("SyralioM2M");
        assertTrue(SyralioSyncModule.checkWifi(application));
        shadowOf(info).setSSID("OtherNet");
        assertFalse(SyralioSyncModule.checkWifi(application));
    }
}
