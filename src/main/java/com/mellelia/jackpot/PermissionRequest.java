package com.mellelia.jackpot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

/**
 * Asks Android for one runtime permission at a time and passes the outcome, which JackpotActivity
 * receives, to the listener.
 */
public class PermissionRequest {
    private static final String KEY = "Permission";
    private PermissionListener mListener;

    /**
     * The one instance lives in the current activity's InstanceHolder, so it goes with that
     * activity and UnityPermissionBridge.finish() can remove it.
     */
    public static PermissionRequest getInstance() {
        InstanceHolder holder = (InstanceHolder) UnityPlayer.currentActivity;
        PermissionRequest request = (PermissionRequest) holder.get(KEY);
        if (request == null) {
            request = new PermissionRequest();
            holder.set(KEY, request);
        }
        return request;
    }

    /**
     * Reports granted at once when the permission is held, else asks for it as a first request.
     */
    public void startRequestPermission(String permission, PermissionListener listener) {
        this.mListener = listener;
        int status = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission);
        if (status == PackageManager.PERMISSION_GRANTED) {
            handlePermissionGranted();
        } else {
            requestPermission(permission, JackpotActivity.REQUEST_PERMISSION_FIRST);
        }
    }

    public void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, requestCode);
    }

    /**
     * Opens this app's details screen in the system settings; JackpotActivity checks the
     * permission again when it returns.
     */
    public void openSettings() {
        Activity activity = UnityPlayer.currentActivity;
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        activity.startActivityForResult(intent, JackpotActivity.REQUEST_SETTINGS);
    }

    public void dispose() {
        this.mListener = null;
    }

    // The listener stays after each outcome, since an explanation is followed by another request
    // or the settings screen; an outcome with no listener (none set, or disposed) is dropped.

    public void handlePermissionGranted() {
        if (this.mListener != null) {
            this.mListener.onPermissionGranted();
        }
    }

    public void handlePermissionNeedExplain(PermissionExplainType type, String permission) {
        if (this.mListener != null) {
            this.mListener.onPermissionNeedExplain(type, permission);
        }
    }

    public void handlePermissionDenied() {
        if (this.mListener != null) {
            this.mListener.onPermissionDenied();
        }
    }
}
