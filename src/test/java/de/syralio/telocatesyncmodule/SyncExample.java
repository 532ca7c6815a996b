package de.syralio.telocatesyncmodule;

import de.syralio.assist.ServiceHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: syncs with the stand-in reference station (its clock offset by the first argument, in
 * seconds) and prints the synced time beside the station's clock. Needs root (a network
 * namespace); run with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {
    public static void main(String[] args) {
        System.setProperty("syralio.example.offset", args.length > 0 ? args[0] : "42.5");
        System.exit(JUnitCore.runClasses(SyncExample.class).getFailureCount());
    }

    @Test
    public void sync() throws Exception {
        ReferenceStationRun station = new ReferenceStationRun(Double.parseDouble(System.getProperty("syralio.example.offset", "42.5")));
        ServiceHost host = new ServiceHost();
        SyralioSyncModule module = new SyralioSyncModule.Builder(RuntimeEnvironment.getApplication(), station.address)
                .fastSyncInterval(1).build();
        try {
            module.start();
            host.run();
            for (int i = 0; i < 5; i++) {
                Thread.sleep(i == 0 ? 2500 : 1000);
                double synced = module.getSyncedTime();
                double reference = station.clock();
                System.out.printf("synced %.4f  reference %.4f  difference %.2f ms%n", synced, reference, (synced - reference) * 1000);
            }
        } finally {
            module.stop();
            host.run();
            ReferenceStationRun.stop();
        }
        System.out.println("stopped, synced time " + module.getSyncedTime());
    }
}
