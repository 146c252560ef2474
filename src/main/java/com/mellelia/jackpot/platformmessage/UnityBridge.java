/*
 * Records the data URI that launched the app and passes it to Unity. obtainUrlScheme stores the
 * URI in private shared preferences and sends it to the PlatformMessageReceiver object.
 * getLastOpenUrlString later reads the stored value back. Both methods use
 * UnityPlayer.currentActivity, so they need a live Unity activity.
 */
package com.mellelia.jackpot.platformmessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityBridge {
    public static final String PREF_NAME = "com.mellelia.jackpot.platformmessage";
    public static final String PREF_KEY_LAST_OPEN_URL_STRING = "PREF_KEY_LAST_OPEN_URL_STRING";

    public static void obtainUrlScheme(Intent intent) {
        if (intent != null && intent.getData() != null) {
            String urlSchemeString = intent.getDataString();
            Log.d("JackpotPlatformMessage", "UnityBridge : Launch With Url Scheme : " + urlSchemeString);
            Activity activity = UnityPlayer.currentActivity;
            SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // getLastOpenUrlString sees the new URL immediately; each launch overwrites the
            // previous one.
            pref.edit().putString(PREF_KEY_LAST_OPEN_URL_STRING, urlSchemeString).apply();
            UnityPlayer.UnitySendMessage("PlatformMessageReceiver", "OnLaunchWithUrlScheme", urlSchemeString);
        }
    }

    public static String getLastOpenUrlString() {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns an empty string when no launch URL has been stored yet.
        return pref.getString(PREF_KEY_LAST_OPEN_URL_STRING,"");
    }
}
