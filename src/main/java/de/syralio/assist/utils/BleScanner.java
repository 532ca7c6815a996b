/*
 * Scans for BLE devices and passes each result's address and RSSI to a BleRssiAggregator, which
 * periodically hands its collected samples to the listener built in setCallback; that listener
 * averages them per address. startScan and stopScan post the scan start and stop to the main
 * thread after scanDelay and stopDelay, using the LE scanner API when the adapter offers one and
 * the legacy callback otherwise. Alongside, one text line per new address is added to
 * deviceRecords. startScan is ignored while a scan is running, until stopScan clears the flag.
 */
package de.syralio.assist.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScanner {
    private HashSet<String> knownAddresses = new HashSet<>(20);
    private ArrayList<ScanFilter> scanFilters = new ArrayList<>(20);
    private int scanMode;
    /**
     * Set by startScan and cleared by stopScan, so a second start without a stop returns early.
     */
    private boolean scanning = false;
    private boolean debug = false;

    /**
     * Milliseconds passed to postDelayed; zero still defers the task to a later main loop pass.
     */
    long scanDelay = 0, stopDelay = 0;

    private BleRssiAggregator rssiAggregator;

    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                // When getBluetoothLeScanner returns null, the legacy leScanCallback is used
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adapter.getBluetoothLeScanner() != null) {
                    adapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
                } else {
                    adapter.startLeScan(leScanCallback);
                }
            }
        }
    };

    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adapter.getBluetoothLeScanner() != null) {
                    // The same callback object that the start task registered must be passed to
                    // stop that scan.
                    adapter.getBluetoothLeScanner().stopScan(scanCallback);
                } else {
                    adapter.stopLeScan(leScanCallback);
                }
           }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // A null scan record is passed on as null, and the parse methods then yield an empty
            // string.
            if (result.getDevice().getAddress() != null) {
                onDeviceFound(result.getDevice(), result.getRssi(),
                        result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
            }
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(device, rssi, scanRecord);
        }
    };


    /**
     * Main thread handler for delayed start and stop of the scan
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when the device has no Bluetooth adapter, in which case both tasks do nothing.
     */
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    ScanSettings scanSettings;    /** The scan settings*/

    /**
     * Nothing is removed from this set, so each address gets at most one record for the object's
     * lifetime.
     */
    HashSet<String> reportedAddresses = new HashSet<>();
    /**
     * Example line: the address, a tab, "500/12", a tab, the device name, then a newline.
     */
    public ArrayList<String> deviceRecords = new ArrayList<>();

    /**
     * The BLE Scanner class constructor
     */
    public BleScanner() {
        setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        scanSettings = new ScanSettings.Builder()
                .setScanMode(scanMode)
                .build();

        rssiAggregator = new BleRssiAggregator();
    }

    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord){
        /* On discover callback */
        if(debug) Log.v("onScanResult", " " + device.getName() + " " + device.getAddress() + " " + rssi);

        // Every sample is recorded, including those from addresses already listed in
        // deviceRecords.
        recordRssi(device.getAddress(), rssi);

        /* Keep one record line per address: address, major/minor and name */
        if(!reportedAddresses.contains(device.getAddress())){
            reportedAddresses.add(device.getAddress());
            deviceRecords.add(device.getAddress() +"\t"+parseMajor(scanRecord) + "/" + parseMinor(scanRecord) +"\t"+ device.getName() +"\n");
        }
    }

    private void recordRssi(String address, int rssi){
        if(rssiAggregator != null) {
            rssiAggregator.addSample(address, rssi);
        }
    }

    public String parseMajor(byte[] scanRecord){
        // Big-endian unsigned 16-bit value at byte offset 25.
        return parseUInt16(scanRecord, 25);
    }

    private static String parseUInt16(byte[] scanRecord, int offset){
        // Needs offset + 2 bytes, for example at least 27 bytes for offset 25; otherwise it
        // returns "".
        if(scanRecord == null || offset < 0 || scanRecord.length < offset + 2){
            return "";
        }
        // Masking with 0xFF keeps bytes above 0x7F positive: bytes 0x01 and 0xF4 give 1 * 256 +
        // 244 = 500, not 256 - 12.
        return String.valueOf(((scanRecord[offset] & 0xFF) * 256 + (scanRecord[offset + 1]&0xFF)));
    }

    public void startScan(){
        // This only logs a warning; the scan is still started.
        if(!PermissionVerifier.hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
            Log.w("Bluetooth", "Permission required");
        }

        if(scanning){
            Log.v("BTController", "BLE Start was called, but it is already started... Aborting this call");
            return;
        }

        scanning = true;
        // The aggregator starts at once, and its first flush runs immediately, while the scan
        // itself begins only after scanDelay.
        handler.postDelayed(startScanTask, scanDelay);
        rssiAggregator.start();
    }

    /**
     * Sets the scan mode
     * @param mode  Scan mode to be used
     */
    public void setScanMode(int mode){
        scanMode = mode;
        // The new settings only take effect at the next start, because startScanTask reads
        // scanSettings when it runs.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(mode)
                .build();
    }

    /**
     * Set a callback, which receives the averaged rssi per address at every aggregation interval
     * @param callback callback to be executed
     */
    public void setCallback(final AverageCallback callback){
        if(rssiAggregator != null) {
            // This replaces any earlier listener; it is called on the aggregator's executor thread
            // while the aggregator's lock is held.
            rssiAggregator.setListener(new BleRssiAggregator.RssiCallback() {
                @Override
                public void onSamples(HashMap<String, ArrayList<Short>> samples) {
                    if(callback != null) {
                        HashMap<String, Short> values = new HashMap<>();
                        for(String s:samples.keySet()) {
                            int avg = 0;
                            // Each list holds at least one sample, because addSample only stores a
                            // list after adding to it. Integer division truncates toward zero:
                            // samples -70, -71 and -73 give -214 / 3 = -71.
                            for(Short item:samples.get(s)) {
                                avg += item;
                            }
                            values.put(s, (short)(avg/samples.get(s).size()));
                        }
                        callback.onAverages(values);
                    }
                }
            });
        }
    }

    public interface AverageCallback {
        void onAverages(Map<String, Short> averages);
    }

    public String parseMinor(byte[] scanRecord){
        return parseUInt16(scanRecord, 27);
    }

    /**
     * Stop the BLE Scan
     */
    public void stopScan(){
        rssiAggregator.stop();
        scanning = false;
        // The flag is cleared at once, so startScan may run again before the delayed stop task
        // does.
        handler.postDelayed(stopScanTask, stopDelay);
    }

    public void restartAggregation() {
        // Cancels the running flush schedule and schedules a new one, reading the interval again.
        rssiAggregator.restart();
    }
}
