/*
 * Drives LineUnityBridge login and logout from the game activity and checks the one message each
 * case sends to the LineUnityService object. login() starts LineLoginActivity, which starts its
 * own login screen. The test hands that screen's result, or a cancel, back to the activity. It
 * then checks that the activity finishes and what it reported to Unity.
 */
package jackpot.klab.jp.line_unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mellelia.jackpot.JackpotActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineUnityBridgeTest {
    private JackpotActivity unity;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
        LineUnityBridge.logout(); // the stand-in's session is static: start with none
        // Cleared after that logout so its message isn't counted in the test.
        UnityPlayer.sentMessages.clear();
    }

    /** Runs login() as Unity does; the login screen hands back result (null when cancelled). */
    private Activity login(Intent result) {
        LineUnityBridge.login();
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(LineLoginActivity.class.getName(), started.getComponent().getClassName());
        // The channel id is passed in the start intent.
        assertEquals("0000000000", started.getStringExtra("CHANNEL_ID"));
        // Builds the login activity from the very intent login() started, as the system would.
        Activity loginActivity = Robolectric.buildActivity(LineLoginActivity.class, started).setup().get();
        Intent screen = shadowOf(loginActivity).getNextStartedActivity();
        shadowOf(loginActivity).receiveResult(screen,
                result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        assertTrue(loginActivity.isFinishing());
        return loginActivity;
    }

    private static Intent success() {
        // These extras become accessToken and userId in the success JSON.
        return new Intent().putExtra("access_token", "tok1").putExtra("user_id", "U42");
    }

    private void assertSent(String method, String message) {
        // Every case here sends exactly one message.
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertArrayEquals(new String[]{"LineUnityService", method, message},
                UnityPlayer.sentMessages.get(0));
    }

    @Test
    public void loginSuccessSendsTokenAndUserId() {
        login(success());
        assertSent("OnMessageLoginSuccess", "{\"accessToken\":\"tok1\",\"userId\":\"U42\"}");
    }

    @Test
    public void cancelledLoginSendsApiError() {
        login(null);
        assertSent("OnMessageApiError", "{\"message\":\"Login cancelled\"}");
    }

    @Test
    public void logoutFailsWithoutLoginAndIsSilentAfterOne() {
        LineUnityBridge.logout();
        // Logout with no session reports an API error.
        assertSent("OnMessageApiError", "{\"message\":\"Not logged in\"}");

        login(success());
        UnityPlayer.sentMessages.clear();
        LineUnityBridge.logout();
        // After a login, logout sends nothing.
        assertEquals(0, UnityPlayer.sentMessages.size());
    }
}
