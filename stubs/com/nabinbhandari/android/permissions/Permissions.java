/*
 * Stand-in for the runtime-permission helper library com.nabinbhandari.android.permissions, which
 * no registry serves: only the members the app calls. It calls onGranted at once when every
 * permission is held, and otherwise asks for them through PermissionsActivity.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class Permissions {

    /** Options of the permission request; the stand-in has none. */
    public static class Options {
    }

    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        check(context, new String[]{permission}, 0, null, handler);
    }

    public static void check(Context context, String[] permissions, int rationaleId, Options options,
                             PermissionHandler handler) {
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                PermissionsActivity.handler = handler;
                context.startActivity(new Intent(context, PermissionsActivity.class)
                        .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, permissions)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        handler.onGranted();
    }
}
