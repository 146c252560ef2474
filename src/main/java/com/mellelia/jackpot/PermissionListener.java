package com.mellelia.jackpot;

/**
 * Receives the outcome of a permission request; Unity's script implements it.
 */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied();

    void onPermissionNeedExplain(PermissionExplainType type, String permission);
}
