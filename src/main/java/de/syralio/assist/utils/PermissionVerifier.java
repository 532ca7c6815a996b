package de.syralio.assist.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.HashMap;

/**
 * Results are kept in static state, so they apply app-wide once any instance has been constructed.
 */
public class PermissionVerifier {
    private static final int REQUEST_PERMISSIONS = 1;
    private static String[] PERMISSIONS_COLLECTION = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN
    };
    private static HashMap<String, Boolean> permissions = new HashMap<>(3);
    private static boolean initialized = false;


    public PermissionVerifier(Activity activity){
        verifyPermissions(activity);
        initialized = true;
    }

    /**
     * Checks the given permission having been granted previously.
     * @param permission A string constant defining a valid permission in the Android system.
     * @return true if the permission was granted at verification time
     */
    public static boolean hasPermission(String permission){
        // False before the first instance is built, and for any permission outside
        // PERMISSIONS_COLLECTION.
        return initialized && permissions.containsKey(permission) && permissions.get(permission);
    }

    /**
     * Checks whether all permissions has been granted previously.
     * @return true if every required permission was granted
     */
    public static boolean hasPermissions(){
        for(String permission : PERMISSIONS_COLLECTION){
            if(!hasPermission(permission)) return false;
        }
        return true;
    }

    /**
     * Checks at Runtime, if the user has allowed for requested permissions to happen.
     * @param activity  Caller activity. Needed to display the dialog.
     */
    private void verifyPermissions(Activity activity) {
        boolean hasPermissions = true;
        for(String permission : PERMISSIONS_COLLECTION) {
            int permissionGranted = ActivityCompat.checkSelfPermission(activity, permission);
            if(permissionGranted != PackageManager.PERMISSION_GRANTED) hasPermissions = false;
            // Stores the state at check time. The dialog answer is not recorded, so a grant made
            // there shows up only after a new instance is constructed.
            permissions.put(permission, permissionGranted == PackageManager.PERMISSION_GRANTED);
        }

        // The dialog opens asynchronously; the constructor returns before the user answers.
        if(!hasPermissions){
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_COLLECTION,
                    REQUEST_PERMISSIONS
            );
        }
    }
}
