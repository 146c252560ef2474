/*
 * Static bridge between Unity game code and the LINE login SDK. login opens LineLoginActivity on
 * the UI thread and passes it the channel id read from the manifest meta-data. validateLoginResult
 * takes a LineLoginResult and forwards to Unity either the access token and user id or the error
 * message. Each of these goes as a JSON string through UnitySendMessage to the named GameObject.
 * logout builds an API client and reports only failures.
 */
package jackpot.klab.jp.line_unity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class LineUnityBridge {
    private static final String TAG = "LineUnityBridge";

    /**
     * UnitySendMessage delivers by name, so this must match a GameObject in the scene, and the two
     * method names must match methods on it.
     */
    private static final String gameObjectName = "LineUnityService";
    private static final String METHOD_LOGIN_SUCCESS = "OnMessageLoginSuccess";
    private static final String METHOD_API_ERROR = "OnMessageApiError";

    /*
     * login
     */
    public static void login() {
        Log.d(TAG, "login()");
        final Activity activity = UnityPlayer.currentActivity;
        // login returns before the activity starts, because the Runnable runs later on the
        // activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // start LoginActivity
                Intent intent = new Intent(activity, LineLoginActivity.class);
                intent.putExtra("CHANNEL_ID", getChannelId());
                intent.putExtra("LOGIN_TYPE", 0);
                activity.startActivity(intent);
            }
        });
    }

    /*
     * logout
     */
    public static void logout() {
        Log.d(TAG, "logout()");
        final Activity activity = UnityPlayer.currentActivity;


        LineApiClientBuilder builder = new LineApiClientBuilder(activity.getApplicationContext(), getChannelId());
        LineApiClient client = builder.build();
        // The logout result is checked right here on the calling thread. Success sends nothing to
        // Unity.
        LineApiResponse<?> response = client.logout();

        if (!response.isSuccess()) {
            // send api error message
            sendMessage(METHOD_API_ERROR, errorToJson(response.getErrorData().getMessage()));
        }
    }

    /*
     * validate login result
     */
    public static void validateLoginResult(LineLoginResult result) {
        if (result.isSuccess()) {
            // login success
            // send user params
            sendLoginSuccessMessage(result);
        } else {
            // send api error message
            sendMessage(METHOD_API_ERROR, errorToJson(result.getErrorData().getMessage()));
        }
    }

    private static void sendLoginSuccessMessage(LineLoginResult loginResult) {
        sendMessage(METHOD_LOGIN_SUCCESS, loginSuccessToJson(loginResult));
    }

    private static void sendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(gameObjectName, method, message);
    }

    /*
     * convert login success params to json
     */
    private static String loginSuccessToJson(LineLoginResult result) {
        // For example, token "abc" and user "U1" give {"accessToken":"abc","userId":"U1"}.
        return "{" +
                "\"accessToken\":\"" + result.getLineCredential().getAccessToken().getAccessToken() + "\"," +
                "\"userId\":\"" + result.getLineProfile().getUserId() + "\"" +
                "}";
    }

    /*
     * convert error message to json
     */
    private static String errorToJson(String errorMessage) {
        // String.valueOf turns a null message into "null" before quoting, giving
        // {"message":"null"}. quote escapes any quotes and backslashes in the text.
        return "{" +
                "\"message\":" + JSONObject.quote(String.valueOf(errorMessage)) +
                "}";
    }

    /*
     * read ChannelId from AndroidManifest.xml
     */
    private static String getChannelId() {
        Activity activity = UnityPlayer.currentActivity;
        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is needed so that metaData is filled in; the channel id is read from
            // its "line_channel_id" key.
            appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appInfo.metaData.getString("line_channel_id");
    }
}
