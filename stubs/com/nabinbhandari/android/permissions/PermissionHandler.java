/*
 * Stand-in for the permission library's callback (see Permissions): onGranted runs once every
 * permission asked for is held.
 */
package com.nabinbhandari.android.permissions;

public abstract class PermissionHandler {
    public abstract void onGranted();
}
