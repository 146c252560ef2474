/*
 * Drives UnityPermissionBridge's request flow for CAMERA through a started JackpotActivity,
 * recording each listener call as a string in outcomes. A permission already held is reported
 * granted without asking. Otherwise the first request and a later requestPermission use different
 * request codes. Refusing the first request asks Unity to explain, with type Normal when the
 * rationale should be shown and OpenSettings when not, while refusing the final request reports
 * denied. openSettings opens the app's settings page and checks the permission again on each
 * return.
 */
package com.mellelia.jackpot;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityPermissionBridgeTest {
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Each outcome becomes a string such as "granted" or "Normal android.permission.CAMERA", so a
     * whole sequence can be compared in a single assertion.
     */
    private final PermissionListener listener = new PermissionListener() {
        public void onPermissionGranted() { outcomes.add("granted"); }
        public void onPermissionDenied() { outcomes.add("denied"); }
        public void onPermissionNeedExplain(PermissionExplainType type, String permission) {
            outcomes.add(type + " " + permission);
        }
    };
    private JackpotActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
    }

    /** Answers the pending request for CAMERA as the user would; returns its request code. */
    private int answer(int result, boolean rationale) {
        assertEquals(List.of(CAMERA), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // How a refusal is reported depends on this rationale flag, so it is set before the answer
        // is delivered.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, rationale);
        // Activity.requestPermissions goes out as an activity started for result, so the user's
        // answer is played back as that activity's result, carrying the names and grant results. 0
        // is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        return asked.requestCode;
    }

    @Test
    public void explainedRefusalThenGrant() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        UnityPermissionBridge.startRequestPermission(CAMERA, listener);
        // Already granted: no request reaches the activity and the listener hears granted at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(CAMERA);
        UnityPermissionBridge.startRequestPermission(CAMERA, listener);
        // The first request uses REQUEST_PERMISSION_FIRST; refused with the rationale shown, it
        // yields an explanation of type Normal.
        assertEquals(JackpotActivity.REQUEST_PERMISSION_FIRST, answer(-1, true));
        UnityPermissionBridge.requestPermission(CAMERA);
        // After explaining, Unity asks again with requestPermission, which uses
        // REQUEST_PERMISSION_FINAL; granted this time, the listener hears granted.
        assertEquals(JackpotActivity.REQUEST_PERMISSION_FINAL, answer(0, true));
        assertEquals(List.of("granted", "Normal " + CAMERA, "granted"), outcomes);
    }

    @Test
    public void refusalsEndDeniedOrInSettings() {
        UnityPermissionBridge.startRequestPermission(CAMERA, listener);
        // Refused on the first request without a rationale, the listener is told to explain with
        // OpenSettings.
        answer(-1, false);
        UnityPermissionBridge.requestPermission(CAMERA);
        // Refusing the final request reports denied, even though the rationale flag is set.
        answer(-1, true);
        UnityPermissionBridge.openSettings();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertEquals(JackpotActivity.REQUEST_SETTINGS, settings.requestCode);
        // Each return from settings checks the permission again whatever the result code: first it
        // is still denied, and after the grant below it is granted.
        activity.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        // An interrupted request answers with empty arrays.
        activity.onRequestPermissionsResult(10002, new String[0], new int[0]);
        assertEquals(List.of("OpenSettings " + CAMERA, "denied", "denied", "granted", "denied"), outcomes);

        // finish removes the bridge's "Permission" entry from the activity, so a later result with
        // request code 10001 finds no listener and outcomes stay at five.
        UnityPermissionBridge.finish();
        assertNull(activity.get("Permission"));
        activity.onRequestPermissionsResult(10001, new String[]{CAMERA}, new int[]{0});
        assertEquals(5, outcomes.size());
    }
}
