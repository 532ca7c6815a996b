/*
 * Holds the BLE options, which are the sample interval in milliseconds, an enabled flag and a scan
 * mode, and offers setters that return this so calls can be chained.
 */
package de.syralio.assist.utils;

import android.bluetooth.le.ScanSettings;

public class BleSettings{
    /**
     * Default period of 1000 ms between flushes of the RSSI samples.
     */
    int interval = 1000;
    boolean enabled = false;
    int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

    public boolean getEnabled(){
        return enabled;
    }

    public int getInterval() {
        return interval;
    }

    public int getScanMode(){
        return scanMode;
    }

    public BleSettings setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public BleSettings setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public BleSettings setScanMode(int scanMode) {
        this.scanMode = scanMode;
        return this;
    }
}
