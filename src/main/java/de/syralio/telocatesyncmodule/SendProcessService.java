/*
 * Repeatedly measures the offset between this device's clock and a reference station, and fits
 * offset against elapsed time to get a drift. onStartCommand copies the station address and timing
 * settings from the intent into static fields, then starts a thread that calls initialize, runs
 * one synchronize round at once, and runs more rounds on a fast or normal interval until onDestroy
 * clears the running flag. Each round pings through TimeSyncUtils, copies the answers under
 * syncMessagesMutex, keeps the lowest-delay offset passing an RTT filter, and publishes the
 * regression under timeMutex.
 */
package de.syralio.telocatesyncmodule;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import de.syralio.telocatesyncmodule.exceptions.AllPingsHighException;
import de.syralio.telocatesyncmodule.objects.LinearRegressionResult;
import de.syralio.telocatesyncmodule.objects.LinearRegulationVector;
import de.syralio.telocatesyncmodule.objects.SyncMessage;
import de.syralio.telocatesyncmodule.objects.TimePair;
import de.syralio.telocatesyncmodule.utils.TimeSyncUtils;
import de.syralio.telocatesyncmodule.utils.TimeUtils;

import java.util.ArrayList;

public class SendProcessService extends Service {

    private final static int LOG_SYNC_DEFAULT = 0;
    private final static int VERBOSE_SYNC_DEFAULT = 2;
    private static final String TAG = "SendProcessService";
    private static final int THREAD_SLEEPING_TIME_MSEC = 10;
    /**
     * Public results: the offset is the fitted line's value at the last round's elapsed time, the
     * drift is its slope, and mLastSynchro is that elapsed time in seconds.
     */
    public static double mClockOffset;
    public static double mClockDrift;
    public static double mLastSynchro;
    private static final int SUCCESIVE_PING_DELAY_MSEC = 100;
    private static final int ANSWER_PACKETS_WAITING_TIME_MS = 200;
    private static final float INIT_RTT_IN_SECONDS = 0.01f;
    private static final int NUMBER_OF_PINGS_DEFAULT = 20;
    /**
     * Answers slower than 20 ms are dropped whatever the smoothed filter says; a value of zero or
     * less turns this check off.
     */
    private static final double PING_HARD_LIMIT_DEFAULT_IN_SECONDS = 0.02;

    private static final int VERBOSITY_LEVEL_LOW = 1;

    /**
     * Set only in onStartCommand; being static, they keep earlier values, or zero and null, when a
     * key is missing.
     */
    private static double FAST_SYNCHRONIZATION_WINDOW_IN_SECONDS;
    private static double SYNC_INTERVAL_FAST_IN_SECONDS;
    private static double SYNC_INTERVAL_NORMAL_IN_SECONDS;
    private static String REFERENCE_IP_ADDRESS;
    private static int REFERENCE_PORT_NUMBER;

    public TimeUtils globalTimer;
    volatile boolean running;
    /**
     * Collects the accepted time and offset points; initialize replaces it, so each sync thread
     * starts the fit from no points.
     */
    private LinearRegulationVector linregVec;
    double offsetCorrection;
    double syncIntervalCurrent;

    double lastClockOffset;
    double lastClockDrift;
    int numberOfPings;
    int verbosityLevel;
    double pingHardLimit;
    int logSyncLevel;
    float rttVariation;
    float smoothedRtt;
    /**
     * syncMessagesMutex guards clearing and copying the answer list in TimeSyncUtils; timeMutex
     * guards the published clock statics.
     */
    public static final Object syncMessagesMutex = new Object();
    public static final Object timeMutex = new Object();
    public static Object errorsLogMutex = new Object();
    private ArrayList<SyncMessage> tempMessages;

    /**
     * Picks the offset of the answer with the smallest positive RTT among those passing the
     * filter, and throws AllPingsHighException when none pass. Each answer updates the smoothed
     * RTT before it is tested, so its own value already shifts its threshold, and the filter state
     * carries over between rounds.
     */
    private double calculateClockOffsetApproximation() throws AllPingsHighException {
        boolean ignore;
        double bestOffset = 0;
        // A one-second ceiling: an answer with an RTT of 1 s or more is never chosen.
        double bestDelay = 1.;
        int bestApproxIndex = -1;

        for (int index = 0; index < tempMessages.size(); index++) {
            SyncMessage syncMessage = tempMessages.get(index);
            updateRtt((float) syncMessage.getRtt(), false);
            // Example with 20 pings and the filter just reset to 10 ms and 5 ms: an RTT of 20 ms
            // moves the mean to 10.5 ms and the variation to 5.45 ms, for a threshold of 21.4 ms,
            // so it passes; it also equals the 20 ms hard limit, which rejects only larger values.
            ignore = (syncMessage.getRtt() > smoothedRtt + rttVariation * 2.0)
                    || ((pingHardLimit > 0) && (syncMessage.getRtt() > pingHardLimit));
            if (!ignore && syncMessage.getRtt() > 0) {
                if (syncMessage.getRtt() < bestDelay) {
                    bestOffset = syncMessage.offset();
                    bestDelay = syncMessage.getRtt();
                    bestApproxIndex = index;
                }
            }
        }

        if (bestApproxIndex == -1) {
            throw new AllPingsHighException();
        }

        return bestOffset;
    }

    private void initialize() {
        globalTimer = new TimeUtils();
        linregVec = new LinearRegulationVector();
        mClockOffset = 0.0;
        mClockDrift = 0.0;
        mLastSynchro = 0.0;
        lastClockOffset = 0.0;
        lastClockDrift = 0.0;
        running = false;
        offsetCorrection = 0.0;
        syncIntervalCurrent = SYNC_INTERVAL_NORMAL_IN_SECONDS;
        numberOfPings = NUMBER_OF_PINGS_DEFAULT;
        verbosityLevel = VERBOSE_SYNC_DEFAULT;
        pingHardLimit = PING_HARD_LIMIT_DEFAULT_IN_SECONDS;
        logSyncLevel = LOG_SYNC_DEFAULT;
        updateRtt(INIT_RTT_IN_SECONDS, true);
    }

    public SendProcessService() {
    }

    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startRunning() {
        running = true;
    }

    private void stopRunning() {
        running = false;
    }

    /**
     * Returns false, adding no point and leaving mLastSynchro unchanged, when every answer is
     * rejected; the loop ignores the result and waits for the next interval. With the defaults,
     * pinging alone takes 20 × 100 ms.
     */
    private boolean synchronize() {
        // Clear received answers
        synchronized (syncMessagesMutex) {
            TimeSyncUtils.clearSyncMessages();
        }
        double elapsedTime;

        for (int index = 0; index < numberOfPings; index++) {

            // Send a sync message
            TimeSyncUtils.sendSyncTimePacket(SendProcessService.this, REFERENCE_IP_ADDRESS, REFERENCE_PORT_NUMBER);
            // Wait some time between pings
            sleepMs(SUCCESIVE_PING_DELAY_MSEC);

        }
        sleepMs(ANSWER_PACKETS_WAITING_TIME_MS);

        // Copy the messages to a temporary list
        synchronized (syncMessagesMutex) {
            // A shallow copy taken under the lock, so the filter works on a fixed list while the
            // shared one may keep changing.
            tempMessages = (ArrayList<SyncMessage>) TimeSyncUtils.getSyncMessages().clone();

        }


        // Try to complete the time difference and apply filtering
        double offsetApproximation = 0;
        try {
            offsetApproximation = calculateClockOffsetApproximation();
        } catch (AllPingsHighException pingsHighException) {
            return false;
        }

        // Save the synchronization point
        elapsedTime = TimeSyncUtils.getThreadSafeElapsedTimeInSec();
        Log.v("SendProcessing", "" + elapsedTime + "\t" + offsetApproximation);
        TimePair timePair = new TimePair(elapsedTime, offsetApproximation);
        linregVec.put(timePair);

        // Check if there is enough approximation points to
        // perform the linear regression
        LinearRegressionResult linregRes = linregVec.linearRegression();
        if (linregRes.isSuccessful()) {

            // Save the clock drift and offset
            synchronized (timeMutex) {
                // Evaluates the fitted line at the current elapsed time: the intercept plus the
                // drift times the elapsed seconds.
                mClockOffset = linregRes.getRegA()
                        + linregRes.getRegDrift() * elapsedTime;
                mClockDrift = linregRes.getRegDrift();
            }
        }

        synchronized (timeMutex) {
            mLastSynchro = elapsedTime;
        }

        offsetCorrection = (offsetApproximation - mClockOffset);

        return true;
    }

    /**
     * Exponential smoothing of the RTT and its mean deviation, with weights 1/numberOfPings and
     * twice that, which is 0.05 and 0.1 for 20 pings. The deviation uses the mean already updated
     * by this sample. A reset sets the mean to the sample and the deviation to half of it.
     */
    private void updateRtt(float rtt, boolean reset) {
        float alpha = 1F / numberOfPings;
        float beta = 2F * alpha;
        if (reset) {
            smoothedRtt = rtt;
            rttVariation = rtt * 0.5F;
        } else {
            smoothedRtt = (1 - alpha) * smoothedRtt + alpha * rtt;
            rttVariation = (1 - beta) * rttVariation + beta * Math.abs(smoothedRtt - rtt);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRunning();
    }

    /**
     * Copies the five settings only when all keys are present and logs an error otherwise, but it
     * always starts another sync thread.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey(SyralioSyncModule.KEY_SYNC_WINDOW) &&
                    bundle.containsKey(SyralioSyncModule.KEY_FAST_INTERVAL) &&
                    bundle.containsKey(SyralioSyncModule.KEY_DEFAULT_INTERVAL) &&
                    bundle.containsKey(SyralioSyncModule.KEY_REFERENCE_IP) &&
                    bundle.containsKey(SyralioSyncModule.KEY_REFERENCE_PORT_NUMBER)) {
                FAST_SYNCHRONIZATION_WINDOW_IN_SECONDS =
                        bundle.getDouble(SyralioSyncModule.KEY_SYNC_WINDOW);
                SYNC_INTERVAL_FAST_IN_SECONDS =
                        bundle.getDouble(SyralioSyncModule.KEY_FAST_INTERVAL);
                SYNC_INTERVAL_NORMAL_IN_SECONDS =
                        bundle.getDouble(SyralioSyncModule.KEY_DEFAULT_INTERVAL);
                REFERENCE_IP_ADDRESS =
                        bundle.getString(SyralioSyncModule.KEY_REFERENCE_IP);
                REFERENCE_PORT_NUMBER =
                        bundle.getInt(SyralioSyncModule.KEY_REFERENCE_PORT_NUMBER);
            } else {
                Log.e("SendProcessService", "Key is missing from a bundle sent to SendProcessService!");
            }
        } else {
            Log.e("SendProcessService", "Bundle sent to service was null!");
        }

        Runnable syncLoop = new Runnable() {
            @Override
            public void run() {

                // Runs on the new thread before the flag is set, resetting the published statics
                // and the RTT filter.
                initialize();
                startRunning();
                synchronize();
                double lastSyncTime = 0;
                double syncInterval;
                while (running) {
                    // Sleep a while instead of busy waiting
                    sleepMs(THREAD_SLEEPING_TIME_MSEC);
                    // Check timeout
                    syncInterval = TimeSyncUtils.getThreadSafeElapsedTimeInSec() <
                            FAST_SYNCHRONIZATION_WINDOW_IN_SECONDS
                            ? SYNC_INTERVAL_FAST_IN_SECONDS
                            : SYNC_INTERVAL_NORMAL_IN_SECONDS;
                    // The running check skips a round when onDestroy cleared the flag during the
                    // sleep.
                    if (TimeSyncUtils.getThreadSafeElapsedTimeInSec() - lastSyncTime > syncInterval && running) {
                        lastSyncTime = TimeSyncUtils.getThreadSafeElapsedTimeInSec();

                        synchronize();
                    }
                }
            }
        };
        new Thread(syncLoop).start();
        return START_NOT_STICKY;
    }
}
