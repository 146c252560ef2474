/*
 * Static entry points for Unity to drive the PermissionRequest singleton: start a request with a
 * listener, retry with the final code so a further denial ends the flow, open settings, and finish
 * by disposing the request and removing the activity's "Permission" entry, which requires the
 * current activity to be an InstanceHolder.
 */
package com.mellelia.jackpot;

import com.unity3d.player.UnityPlayer;

public class UnityPermissionBridge {
    public static void startRequestPermission(String permission, PermissionListener listener) {
        PermissionRequest.getInstance().startRequestPermission(permission, listener);
    }

    public static void requestPermission(String permission) {
        PermissionRequest.getInstance().requestPermission(permission, JackpotActivity.REQUEST_PERMISSION_FINAL);
    }

    public static void openSettings() {
        PermissionRequest.getInstance().openSettings();
    }

    public static void finish() {
        PermissionRequest.getInstance().dispose();
        InstanceHolder activity = (InstanceHolder) UnityPlayer.currentActivity;
        Object permissionObj = activity.get("Permission");
        if (permissionObj != null) {
            activity.remove("Permission");
        }
    }
}
