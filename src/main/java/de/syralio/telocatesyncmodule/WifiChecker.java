package de.syralio.telocatesyncmodule;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;

public class WifiChecker {

    /**
     * True only when ACCESS_WIFI_STATE is granted and the current SSID is SyralioM2M, with or
     * without quotes. Without the permission it returns false and does not query the connection.
     */
    public static boolean CorrectConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String name = wifiInfo.getSSID();
                // getSSID() may return the name surrounded by double quotes
                if (name != null && (name.equals("SyralioM2M") || name.equals("\"SyralioM2M\""))) {
                    return true;
                }
            }
        }
        return false;
    }
}
