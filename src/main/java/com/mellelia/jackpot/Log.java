/*
 * Sends debug and error lines to Android's log under the tag Jackpot; String.valueOf passes a null
 * message on as the text "null".
 */
package com.mellelia.jackpot;

/**
 * Writes the plug-in's log lines under one tag.
 */
public class Log {
    private static final String TAG = "Jackpot";

    public static void d(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void d(String message, Throwable throwable) {
        android.util.Log.d(TAG, String.valueOf(message), throwable);
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(message), throwable);
    }
}
