/*
 * Runs a background thread that calls TimeSyncUtils.receiveAnswerTimePacket in a loop while the
 * running flag is set. onStartCommand starts the thread, which sets the flag itself, and onDestroy
 * clears the flag so the loop exits after its current call returns.
 */
package de.syralio.telocatesyncmodule;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import de.syralio.telocatesyncmodule.utils.TimeSyncUtils;

/**
 * Receives time packets sent by reference station.
 */

public class ReceiveService extends Service {

    /**
     * Volatile so the loop thread sees the false that onDestroy writes on the main thread.
     */
    volatile boolean running = false;

    public ReceiveService() {
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Runnable receiveLoop = new Runnable() {
            @Override
            public void run() {
                startRunning();
                while (running) {
                    TimeSyncUtils.receiveAnswerTimePacket();
                }
            }
        };
        new Thread(receiveLoop).start();
        return START_NOT_STICKY;
    }

    private void startRunning() {
        running = true;
    }

    private void stopRunning(){
        running = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRunning();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
