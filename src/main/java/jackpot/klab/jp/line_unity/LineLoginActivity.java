package jackpot.klab.jp.line_unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.linecorp.linesdk.api.LineLoginApi;

/**
 * Started by LineUnityBridge.login(): runs LINE's login screen for a result, hands that result to
 * LineUnityBridge.validateLoginResult and finishes.
 */
public class LineLoginActivity extends Activity {
    private static final String TAG = "LineLoginActivity";
    private static final int REQUEST_CODE_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When recreated, the login screen started before is still running and its result
        // still comes to onActivityResult, so it is not started again.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        String channelId = intent.getStringExtra("CHANNEL_ID");
        // login() always puts type 0, LINE's own login screen, which is the only one started here.
        int loginType = intent.getIntExtra("LOGIN_TYPE", 0);
        Log.d(TAG, "login channelId=" + channelId + " loginType=" + loginType);
        startActivityForResult(LineLoginApi.getLoginIntent(this, channelId), REQUEST_CODE_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_LOGIN) {
            return;
        }
        // The result is read from the returned intent alone; a cancel brings none and reads as an
        // error, which validateLoginResult reports to Unity.
        LineUnityBridge.validateLoginResult(LineLoginApi.getLoginResultFromIntent(data));
        finish();
    }
}
