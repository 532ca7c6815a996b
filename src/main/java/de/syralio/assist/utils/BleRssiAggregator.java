package de.syralio.assist.utils;

import android.util.Log;

import de.syralio.assist.LocatingServiceSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Collects RSSI samples per address and hands them to the listener on a fixed-rate schedule.
 */
public class BleRssiAggregator {
    private RssiCallback scanner;
    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> scheduledTask = null;
    private long lastFlushTime = -1;
    private HashMap<String, ArrayList<Short>> rssiSamples = new HashMap<>();

    public interface RssiCallback {
        void onSamples(HashMap<String, ArrayList<Short>> data);
    }

    /**
     * Helps flush data where it is needed.
     * @return  Runnable
     */
    private Runnable createFlushTask(){
        return new Runnable() {
            @Override
            public void run() {
                if(scanner != null){
                    // Under the same lock as addSample, which runs on the scan callback's thread.
                    synchronized (BleRssiAggregator.this) {
                        scanner.onSamples(rssiSamples);
                        // Samples are cleared only when a listener is set; otherwise they keep
                        // accumulating.
                        rssiSamples.clear();
                    }
                }
            }
        };
    }

    /**
     * Start aggregation of rssi samples
     */
    public void start(){
        if(executor == null) {
            executor = new ScheduledThreadPoolExecutor(1);
        }
        // The first flush runs at once, then every interval milliseconds. An interval of zero or
        // below makes scheduleAtFixedRate throw.
        this.scheduledTask = executor.scheduleAtFixedRate(
                createFlushTask(),
                0, LocatingServiceSettings.getInstance().getBleSettings().getInterval(),
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Set listener for callback.
     * @param scanner  Receiver of the collected samples
     */
    public void setListener(RssiCallback scanner){
        this.scanner = scanner;
    }

    /**
     * Append a new rssi sample to the internal map.
     *
     * @param address String address to find the device by
     * @param rssi    Signal strength in dBm
     */
    public synchronized void addSample(String address, int rssi){
        // Readings outside -127 to 20 dBm are dropped.
        if(rssi < -127 || rssi > 20){
            return;
        }

        ArrayList<Short> items = null;
        if(rssiSamples.containsKey(address)){
            items = rssiSamples.remove(address);
        }
        if(items == null){
            items = new ArrayList<>();
        }

        items.add((short) rssi);
        rssiSamples.put(address, items);

        long now = System.currentTimeMillis();
        if(lastFlushTime == -1){
            lastFlushTime = now;
        }

        // Only throttles logging; samples are delivered by the scheduled flush.
        if(now - lastFlushTime >= 1000) {
            /* log at most once per second */
            Log.v("FC11 BLE", "Send data");
            lastFlushTime = now;
        }
    }

    public void stop() {
        // Before any start there is no executor to stop.
        if(executor != null) executor.shutdownNow();
        // Cleared so the next start creates a fresh executor, since a shut-down one cannot accept
        // tasks.
        executor = null;
    }

    public void restart() {
        if(scheduledTask != null){
            scheduledTask.cancel(true);
        }
        this.start();
    }
}
