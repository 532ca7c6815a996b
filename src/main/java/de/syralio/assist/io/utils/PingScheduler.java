/*
 * Runs a watchdog thread that asks for pings by scheduling PingRpc tasks on a two-thread executor.
 * start launches the thread; every timeoutMillis (10 s) it checks the lock-guarded alive flag,
 * schedules an immediate ping with a no-op listener if the flag is unset, then clears the flag.
 * schedulePing can also be called directly with a delay and the caller's listener, and each call
 * builds a new PingRpc. stop interrupts the thread and waits briefly for it.
 */
package de.syralio.assist.io.utils;

import android.content.Context;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.Ping;
import de.syralio.assist.io.listener.PingListener;
import de.syralio.assist.io.net.rpc.PingRpc;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PingScheduler {

    private boolean running;
    private int pingCount = 0;
    private Context context;

    private class Watchdog {
        private Object lock = new Object();
        public WatchdogTask task = new WatchdogTask();
        /**
         * Starts true, so the first round after start sends no ping. Each round clears it before
         * sleeping.
         */
        private boolean alive = true;
        private int timeoutMillis;

        public Watchdog(int timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }


        private class WatchdogTask implements Runnable {
            @Override
            public void run() {
                // pings whenever the alive flag was not set since the last round
                while (!Thread.interrupted()) {
                    try {
                        if (!isAlive()) {
                            // Only schedules the ping on the executor; the watchdog loop does not
                            // wait for it.
                            pingNow();
                        }
                        setAlive(false);
                        Thread.sleep(timeoutMillis);
                    } catch (InterruptedException e) {
                        // sleep clears the interrupt flag when it throws. Setting it again lets
                        // the loop condition see it and end the thread; without this the loop
                        // would keep running after stop.
                        Thread.currentThread().interrupt();
                    }
                }
            }

        }

        public void setAlive(boolean alive) {
            synchronized (lock) {
                this.alive = alive;
            }
        }

        public boolean isAlive() {
            synchronized (lock) {
                return alive;
            }
        }
    }

    private final int timeoutMillis = 10000;
    private Watchdog watchdog;
    private PingRpc pingTask;
    Thread thread;
    ScheduledExecutorService executor;

    private Configuration configuration;
    private Object lock = new Object();

    public PingScheduler(Configuration configuration, Context context) {
        this.running = false;
        this.context = context;
        this.configuration = configuration;
        // With two threads, a watchdog ping and a ping from schedulePing can run at the same time.
        executor = new ScheduledThreadPoolExecutor(2);
        watchdog = new Watchdog(timeoutMillis);
    }

    private void setRunning(boolean running) {

        synchronized (lock) {
            this.running = running;
        }
    }

    private PingListener createNoOpListener() {
        return new PingListener() {
            @Override
            public void onPing(Ping ping) {

            }

            @Override
            public void onError(Exception e) {

            }
        };
    }

    public void start() {
        setRunning(true);
        thread = new Thread(watchdog.task);
        thread.start();
    }

    public void schedulePing(long millis, PingListener listener) {
        // pingTask keeps only the latest task. Tasks scheduled earlier still run.
        pingTask = new PingRpc(configuration, pingCount, listener, context);
        executor.schedule(pingTask, millis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (thread != null) {
            try {
                thread.interrupt();
                // Waits at most 10 ms. The reference is dropped even if the thread has not ended
                // yet.
                thread.join(10);
                thread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        setRunning(false);
    }

    public void pingNow() {
        // A delay of 0 runs the ping as soon as an executor thread is free. Its result and any
        // error are ignored.
        schedulePing(0, createNoOpListener());
    }
}
