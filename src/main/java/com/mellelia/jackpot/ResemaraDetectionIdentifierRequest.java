package com.mellelia.jackpot;

import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

/**
 * Gets an identifier of this device that survives a reinstall, so a game can tell a player who
 * reinstalls to reroll ("resemara") from a new one.
 */
public class ResemaraDetectionIdentifierRequest {
    private final Listener mListener;

    public ResemaraDetectionIdentifierRequest(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Hands ANDROID_ID to the listener; it stays the same across reinstalls of the same app for
     * the same user, and is null if the device has none.
     */
    public void createResemaraDetectionId() {
        String id = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.mListener.onResult(id);
    }
}
