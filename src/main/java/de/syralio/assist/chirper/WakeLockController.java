/*
 * Holds one partial wake lock, shared through static fields, and acquires or releases it on
 * request. Both paths first ask the permissions library to check WAKE_LOCK and act only in its
 * onGranted callback. There, getWakeLock creates the lock on first use, and any exception is
 * swallowed.
 */
package de.syralio.assist.chirper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

public abstract class WakeLockController {

    static PowerManager.WakeLock wakeLock;
    /**
     * Set together with wakeLock in getWakeLock; once set, the same lock is reused by every later
     * call.
     */
    static PowerManager powerManager;

    public static void deregisterWakeLock(final Activity activity) {
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.WAKE_LOCK;
        Permissions.check(activity/*context*/, permissions, 0/*rationale*/, null/*options*/,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        try {
                            getWakeLock(activity);
                            if (wakeLock != null)
                                wakeLock.release();
                        } catch (Exception e) {}
                    }
                });
    }

    /**
     * Creates the lock only on API level 23 (M) or later, and only while powerManager is unset. On
     * older levels the lock stays null, and both acquire and release are skipped.
     */
    private static PowerManager.WakeLock getWakeLock(final Activity activity) {
        if (wakeLock != null)
            return wakeLock;

        if (powerManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTagChirperBeta");
        }

        return wakeLock;
    }

    public static void registerWakeLock(final Activity activity) {
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.WAKE_LOCK;
        Permissions.check(activity/*context*/, permissions, 0/*rationale*/, null/*options*/,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        try {
                            getWakeLock(activity);
                            if (wakeLock != null)
                                wakeLock.acquire();
                        } catch (Exception e) {}
                    }
                });
    }


    /**
     * True acquires and false releases; each call goes through its own permission check.
     */
    public static void toggle(boolean bEnable, Activity activity) {
        if (bEnable)
            registerWakeLock(activity);
        else
            deregisterWakeLock(activity);
    }
}
