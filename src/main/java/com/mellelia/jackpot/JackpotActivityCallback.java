package com.mellelia.jackpot;

import android.content.Intent;
import android.os.Bundle;

import com.mellelia.jackpot.platformmessage.UnityBridge;
import com.unity3d.player.UnityPlayer;

/**
 * The default callback class of JackpotActivity: the intent that opened the app, and each new
 * one, go to Unity when they carry a URL.
 */
public class JackpotActivityCallback {
    public static void onCreate(Bundle savedInstanceState) {
        UnityBridge.obtainUrlScheme(UnityPlayer.currentActivity.getIntent());
    }

    public static void onNewIntent(Intent intent) {
        UnityBridge.obtainUrlScheme(intent);
    }
}
