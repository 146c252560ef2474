/*
 * Robolectric tests of how JackpotActivity starts. They check which Unity player it builds, how
 * application meta-data picks the player class and the classes that get lifecycle calls, and how
 * view intents carrying a URL reach Unity. UnityPlayer.sentMessages holds each message sent to
 * Unity as game object, method and text. It and the recorded callback calls are static, so setUp
 * clears both to keep one test's records out of the next.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mellelia.jackpot.platformmessage.UnityBridge;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JackpotActivityTest {
    /** A callback class that meta-data names with the proxy marker. */
    public static class RecordingCallback {
        /**
         * Static, because the activity reaches these methods through the class name given in
         * meta-data and never holds an instance.
         */
        static final List<String> calls = new ArrayList<>();

        public static void onCreate(Bundle savedInstanceState) {
            calls.add("onCreate");
        }

        public static void onResume() {
            calls.add("onResume");
        }

        public static void onStop() {
            calls.add("onStop");
        }
    }

    @Before
    public void setUp() {
        UnityPlayer.sentMessages.clear();
        RecordingCallback.calls.clear();
    }

    /**
     * Returns the application's live meta-data bundle from Robolectric's package manager. Entries
     * put here are seen by activities built afterwards, so a test must put them before building.
     */
    private static Bundle metaData() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).applicationInfo.metaData;
    }

    @Test
    public void startShowsDefaultPlayer() {
        JackpotActivity activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(UnityPlayer.class, activity.getUnityPlayer().getClass());
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        // With no launch URL, the last open URL reads as the empty string, not null, and no
        // message goes to Unity.
        assertEquals("", UnityBridge.getLastOpenUrlString());
    }

    @Test
    public void metaDataSelectsPlayerAndCallbackClasses() {
        // This flag makes the activity build JackpotUnityPlayer in place of the default player, as
        // the instanceof check below confirms.
        metaData().putBoolean("com.mellelia.jackpot.UseJackpotUnityPlayer", true);
        metaData().putString(RecordingCallback.class.getName(), "com.mellelia.jackpot.JackpotActivityProxy");
        // A key naming no loadable class, with the same proxy marker, must not stop start-up; the
        // activity still builds and only RecordingCallback's calls are recorded.
        metaData().putString("com.example.NotAClass", "com.mellelia.jackpot.JackpotActivityProxy");

        JackpotActivity activity = Robolectric.buildActivity(JackpotActivity.class).setup().stop().get();

        assertTrue(activity.getUnityPlayer() instanceof JackpotUnityPlayer);
        // setup() runs create, start and resume, and stop() adds stop. RecordingCallback defines
        // only onCreate, onResume and onStop, so exactly these three are recorded, in lifecycle
        // order.
        assertEquals(List.of("onCreate", "onResume", "onStop"), RecordingCallback.calls);
    }

    @Test
    public void urlSchemeReachesUnity() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("jackpot://open?id=1"));
        ActivityController<JackpotActivity> controller =
                Robolectric.buildActivity(JackpotActivity.class, launch).setup();

        // The launching intent's URL is stored at creation and also sent to Unity, as the first of
        // the two messages counted below.
        assertEquals("jackpot://open?id=1", UnityBridge.getLastOpenUrlString());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jackpot://gift")));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));

        // The launch URL and the gift URL each send one message. The ACTION_MAIN intent has no
        // data, so it sends nothing and leaves the last open URL at the gift URL.
        assertEquals(2, UnityPlayer.sentMessages.size());
        String[] last = UnityPlayer.sentMessages.get(1);
        assertEquals("PlatformMessageReceiver", last[0]);
        assertEquals("OnLaunchWithUrlScheme", last[1]);
        assertEquals("jackpot://gift", last[2]);
        assertEquals("jackpot://gift", UnityBridge.getLastOpenUrlString());
    }
}
