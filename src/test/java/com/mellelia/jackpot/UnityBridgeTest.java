/*
 * Checks device readings that UnityBridge takes through a started JackpotActivity. Battery status
 * and level come from the latest sticky ACTION_BATTERY_CHANGED broadcast, and
 * getResemaraDetectionId hands its callback the ANDROID_ID setting.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
    }

    @Test
    public void batteryStatusFromStickyBroadcast() {
        // Before any battery broadcast has been sent, the status reads as Unknown.
        assertEquals(BatteryStatusKind.Unknown.getKindInt(), UnityBridge.getBatteryStatus());
        // BatteryManager's statuses 1 to 5: unknown, charging, discharging, not charging, full.
        BatteryStatusKind[] kinds = {BatteryStatusKind.Unknown, BatteryStatusKind.Charging,
                BatteryStatusKind.Discharging, BatteryStatusKind.Discharging, BatteryStatusKind.Full};
        // Round i sends status i+1 and level 40+i. For example, i=3 sends status 4 (not charging)
        // and level 43, which read back as Discharging and 43.
        for (int i = 0; i < kinds.length; i++) {
            activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra("status", i + 1).putExtra("level", 40 + i));
            assertEquals(kinds[i].getKindInt(), UnityBridge.getBatteryStatus());
            assertEquals(40 + i, UnityBridge.getBatteryLevel());
        }
    }

    @Test
    public void resemaraIdIsAndroidId() {
        // The id is passed to a callback rather than returned, so the test collects it into a list
        // and expects exactly one value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d");
        List<String> ids = new ArrayList<>();
        UnityBridge.getResemaraDetectionId(ids::add);
        assertEquals(List.of("5f3a9c0d"), ids);
    }
}
