package de.syralio.assist.io.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Class to provide ASSIST version information
 */
public class SyralioAppVersion {
    /**
     * "-1" remains when the package lookup throws, so the value is never the field default.
     */
    private String appVersion = "-1";
    private String TELOLIB_VERSION = "0.5.2-SNAPSHOT";

    /**
     * @param context Application context needed (e.g. from activity)
     */
    public SyralioAppVersion(Context context) {
        try {
            // Flags 0 request no extra package data; only versionName is read.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return The app version in a string
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * @return The library version in a string
     */
    public String getLibraryVersion() {
        return TELOLIB_VERSION;
    }

}
