/*
 * Public entry point that configures and drives the time synchronization. A Builder collects the
 * context and reference IP plus optional timing and port settings. start opens the TimeSyncUtils
 * channel on the port, then starts SendProcessService with the settings as intent extras, and then
 * ReceiveService; stop stops both services and closes the channel. A started flag makes repeated
 * start or stop calls only report an already-started or already-stopped feedback, and
 * getSyncedTime delegates to TimeSyncUtils only while started.
 */
package de.syralio.telocatesyncmodule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.syralio.telocatesyncmodule.utils.TimeSyncUtils;
import de.syralio.telocatesyncmodule.utils.UserInterfaceUtils;

public class SyralioSyncModule {

    public final String README = "If used with Syralio Receiver, Remember to connect device to SyralioM2M!!!";
    /**
     * Defaults in seconds: rounds run every 6 s during the first 30 s of elapsed time and every 10
     * s afterwards.
     */
    private static final double DEFAULT_FAST_SYNCHRONIZATION_WINDOW_IN_SECONDS = 30;
    private static final double DEFAULT_SYNC_INTERVAL_FAST_IN_SECONDS = 6;
    private static final double DEFAULT_SYNC_INTERVAL_NORMAL_IN_SECONDS = 10;
    private static final int DEFAULT_REFERENCE_PORT_NUMBER = 10122;
    private final Context context;
    /**
     * Kept per instance, so it does not reflect services started by another instance.
     */
    private boolean synchronizationStarted = false;

    /**
     * Check if devices is connected to SyralioM2M network.
     *
     * @param context Application context
     * @return True, if devices is connected to network. False, otherwice.
     */
    public static boolean checkWifi(Context context) {
        // Returns false when ACCESS_WIFI_STATE is not granted, without checking the connection;
        // otherwise it compares the current SSID, quoted or not, with the expected network name.
        return WifiChecker.CorrectConnected(context);
    }

    // Fast synchronization window in seconds
    private final double fastSyncWindowDurationInSec;
    // How many seconds apart reference should be used for sync in fast synchronization window
    private final double fastSyncIntervalInSec;
    // How many seconds apart reference should be used for sync normally
    private final double defaultSyncIntervalInSec;
    // The IP address of the time reference
    private final String referenceIp;
    // The port number for the time reference
    private final int referencePortNumber;

    private void startReceivingService() {
        Intent i = new Intent(context, ReceiveService.class);
        context.startService(i);
    }

    /**
     * All five extras must be present under the KEY_ constants, since SendProcessService ignores
     * the whole bundle and keeps its previous static settings if any key is missing.
     */
    private void startSendingService() {
        Intent i = new Intent(context, SendProcessService.class);
        Bundle bundle = new Bundle();
        bundle.putDouble(SyralioSyncModule.KEY_SYNC_WINDOW, fastSyncWindowDurationInSec);     // sec.
        bundle.putDouble(SyralioSyncModule.KEY_FAST_INTERVAL, fastSyncIntervalInSec);             // sec.
        bundle.putDouble(SyralioSyncModule.KEY_DEFAULT_INTERVAL, defaultSyncIntervalInSec);           // sec.
        bundle.putString(SyralioSyncModule.KEY_REFERENCE_IP, referenceIp);
        bundle.putInt(SyralioSyncModule.KEY_REFERENCE_PORT_NUMBER, referencePortNumber);
        i.putExtras(bundle);
        context.startService(i);
    }

    /**
     * stopService ends each service through onDestroy, which only clears its loop flag; each
     * thread exits after its current sleep, round or receive call.
     */
    private void stopAllServices() {
        Intent i = new Intent(context, SendProcessService.class);
        context.stopService(i);
        Intent j = new Intent(context, ReceiveService.class);
        context.stopService(j);
    }


    /**
     * Get the synchronised device time.
     *
     * @return Device time synchronised with the time reference, or -1 if synchronisation was not started
     */
    public double getSyncedTime() {
        // -1 is a sentinel, so callers must check for it before using the value as a time.
        if (this.synchronizationStarted) {
            return TimeSyncUtils.getSyncedTime();
        } else {
            return -1;
        }
    }


    /**
     * Starts synchronisation process.
     * <p>
     * Remember to connect device to SyralioM2M network before calling this method.
     */
    public void start() {
        int feedback;
        if (!synchronizationStarted) {
            // The channel is opened before the services start, and the flag is set only after both
            // start requests are issued.
            TimeSyncUtils.openCommunicationChannel(referencePortNumber);
            this.startSendingService();
            this.startReceivingService();
            this.synchronizationStarted = true;
            feedback = UserInterfaceUtils.ACTION_START_SYNCHRONIZATION;
        } else {
            feedback = UserInterfaceUtils.ACTION_ALREADY_STARTED;
        }
        UserInterfaceUtils.giveFeedback(context, feedback);
    }


    /**
     * Stops synchronization process.
     */
    public void stop() {
        int feedback;
        if (synchronizationStarted) {
            // Services are stopped before the channel closes, and the flag is cleared afterwards,
            // so a later start reopens everything.
            this.stopAllServices();
            TimeSyncUtils.closeCommunicationChannel();
            feedback = UserInterfaceUtils.ACTION_STOP_SYNCHRONIZATION;
            this.synchronizationStarted = false;
        } else {
            feedback = UserInterfaceUtils.ACTION_ALREADY_STOPPED;
        }
        UserInterfaceUtils.giveFeedback(context, feedback);
    }

    /**
     * Private, so instances come only from Builder.build; every field is final and copied once.
     */
    private SyralioSyncModule(Builder builder) {
        this.context = builder.context;
        this.fastSyncWindowDurationInSec = builder.fastSyncWindowDurationInSec;
        this.fastSyncIntervalInSec = builder.fastSyncIntervalInSec;
        this.defaultSyncIntervalInSec = builder.normalSyncIntervalInSec;
        this.referenceIp = builder.referenceIp;
        this.referencePortNumber = builder.referencePortNumber;
    }

    /**
     * Only the context and the reference IP are required; setters return the builder for chaining,
     * and build copies the values as they stand.
     */
    public static class Builder {
        // Required parameters
        private final Context context;
        private final String referenceIp;
        // Optional parameters
        private double fastSyncWindowDurationInSec = DEFAULT_FAST_SYNCHRONIZATION_WINDOW_IN_SECONDS;
        private double fastSyncIntervalInSec = DEFAULT_SYNC_INTERVAL_FAST_IN_SECONDS;
        private double normalSyncIntervalInSec = DEFAULT_SYNC_INTERVAL_NORMAL_IN_SECONDS;
        private int referencePortNumber = DEFAULT_REFERENCE_PORT_NUMBER;

        public Builder(Context context, String referenceIp) {
            this.context = context;
            this.referenceIp = referenceIp;
        }

        public Builder fastSyncWindowDuration(double fastSyncWindowDurationInSec) {
            this.fastSyncWindowDurationInSec = fastSyncWindowDurationInSec;
            return this;
        }

        public Builder fastSyncInterval(double fastSyncIntervalInSec) {
            this.fastSyncIntervalInSec = fastSyncIntervalInSec;
            return this;
        }

        public Builder normalSyncInterval(double normalSyncIntervalInSec) {
            this.normalSyncIntervalInSec = normalSyncIntervalInSec;
            return this;
        }

        public Builder portNumber(int referencePortNumber) {
            this.referencePortNumber = referencePortNumber;
            return this;
        }

        public SyralioSyncModule build() {
            return new SyralioSyncModule(this);
        }
    }

    /**
     * Extra keys shared with onStartCommand in SendProcessService; both sides must use these same
     * constants.
     */
    public static final String KEY_SYNC_WINDOW = "fastSyncWindowDurationInSec";
    public static final String KEY_FAST_INTERVAL = "fastSyncIntervalInSec";
    public static final String KEY_DEFAULT_INTERVAL = "normalSyncIntervalInSec";
    public static final String KEY_REFERENCE_IP = "referenceIp";
    public static final String KEY_REFERENCE_PORT_NUMBER = "referencePortNumber";

}
