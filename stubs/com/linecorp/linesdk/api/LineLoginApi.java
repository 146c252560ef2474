/*
 * Stand-in for the LINE SDK's login API, which no registry here serves. LINE sign-in is not
 * rebuilt: the intent names a login screen, and the result is read from the extras of the intent
 * that screen hands back ("access_token" and "user_id"). A cancelled or absent result is an error.
 */
package com.linecorp.linesdk.api;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginResult;

public class LineLoginApi {
    private static final String ACTION_LOGIN = "com.linecorp.linesdk.LOGIN";
    private static final String EXTRA_CHANNEL_ID = "channel_id";
    private static final String EXTRA_ACCESS_TOKEN = "access_token";
    private static final String EXTRA_USER_ID = "user_id";

    private LineLoginApi() {
    }

    /** The intent that starts the login screen for the channel. */
    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(ACTION_LOGIN).putExtra(EXTRA_CHANNEL_ID, channelId);
    }

    /** Reads the login screen's result; a success is held so that a later logout succeeds. */
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (token == null || userId == null) {
            return new LineLoginResult(new LineApiError("Login cancelled"));
        }
        LineAccessToken accessToken = new LineAccessToken(token);
        synchronized (LineApiClient.class) {
            LineApiClient.currentToken = accessToken;
        }
        return new LineLoginResult(new LineCredential(accessToken), new LineProfile(userId));
    }
}
