package com.mellelia.jackpot.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.mellelia.jackpot.JackpotActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start: launches JackpotActivity under Robolectric as the launcher does, or
 * with a VIEW intent when the property "url" is given, and prints each UnitySendMessage. Play's
 * billing service is the stand-in, registered where Android would find Play's.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJackpot {
    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new StandInBillingService(app));
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Robolectric.buildActivity(JackpotActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("JackpotActivity started; UnitySendMessage calls: " + UnityPlayer.sentMessages.size());
    }
}
