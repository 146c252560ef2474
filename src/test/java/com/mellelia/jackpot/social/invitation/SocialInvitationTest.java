/*
 * Builds the game activity under Robolectric and checks SocialInvitation's share calls. The
 * share-list dialog reports the picked row, or a cancel, as a message in UnityPlayer.sentMessages,
 * and each share call starts an intent that the tests read with getNextStartedActivity. A share
 * target that isn't installed falls back to its store page.
 */
package com.mellelia.jackpot.social.invitation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.mellelia.jackpot.JackpotActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SocialInvitationTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
        // sentMessages is static and would collect messages across tests, so it is cleared before
        // each one.
        UnityPlayer.sentMessages.clear();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String lastMethod() {
        // Each entry is {object, method, message}; index 1 is the method name.
        return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1)[1];
    }

    private void pick(int row) {
        SocialInvitation.showShareList("T", "tw", "fb", "line", "mail", "other");
        // Runs posted main-thread work so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        if (row < 0) {
            // A negative row cancels the dialog instead of clicking an item.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
        } else {
            dialog.clickOnItem(row);
        }
        // Idles again so the click or cancel handler runs and sends its message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareListSendsPickedRowOrCancel() {
        pick(0);
        pick(1);
        pick(-1);
        // Each pick sends exactly one message, all to PlatformMessageReceiver; row 0 maps to the
        // Facebook method even though "tw" is passed before "fb".
        assertEquals(3, UnityPlayer.sentMessages.size());
        assertEquals("PlatformMessageReceiver", UnityPlayer.sentMessages.get(0)[0]);
        assertEquals("SocialInvitationShareViaFacebook", UnityPlayer.sentMessages.get(0)[1]);
        assertEquals("SocialInvitationShareViaTwitter", UnityPlayer.sentMessages.get(1)[1]);
        assertEquals("SocialInvitationCancel", lastMethod());
    }

    private void install(String pkg, String name) {
        // Registers an activity for ACTION_SEND text/plain, so the package manager reports that
        // package as installed.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void lineAndFacebookGoToAppOrStore() {
        SocialInvitation.shareViaLine("hi");
        assertEquals("market://details?id=jp.naver.line.android", next().getDataString());

        install("jp.naver.line.android", "line.Send");
        SocialInvitation.shareViaLine("hi");
        Intent line = next();
        // Once installed, the intent targets the registered activity and carries the text as
        // EXTRA_TEXT.
        assertEquals("line.Send", line.getComponent().getClassName());
        assertEquals("hi", line.getStringExtra(Intent.EXTRA_TEXT));

        SocialInvitation.shareViaFacebook("http://x");
        assertEquals("market://details?id=com.facebook.katana", next().getDataString());

        install("com.facebook.katana", "fb.Send");
        SocialInvitation.shareViaFacebook("http://x");
        Intent fb = next();
        assertEquals("com.facebook.katana", fb.getComponent().getPackageName());
        assertEquals("fb.Send", fb.getComponent().getClassName());
        assertEquals("http://x", fb.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twitterTextIsEncoded() {
        SocialInvitation.shareViaTwitter("a b&c");
        // Space becomes %20 and & becomes %26, so the text can't break the query string.
        assertEquals("https://twitter.com/intent/tweet?text=a%20b%26c", next().getDataString());
    }

    @Test
    public void emailCarriesSubjectTextAndAttachment() throws Exception {
        File file = new File(activity.getFilesDir(), "shot.png");
        assertTrue(file.createNewFile());
        SocialInvitation.shareViaEmail("body", "subject", file.getPath());
        Intent mail = next();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.mellelia.jackpot.fileprovider", uri.getAuthority());

        // An empty path adds no attachment.
        SocialInvitation.shareViaEmail("body", "subject", "");
        assertNull(next().getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
