/*
 * Checks WebViewAdapter and its Config. The adapter lays a WebView over the Unity view. It
 * forwards page start, finish, error and plugin alerts to Unity as messages to the object named at
 * construction, and it runs the plugin script after each load. Links outside the allow list are
 * sent to other apps. Config's allow-list and user-agent rules are also checked directly. Config
 * is called statically and set up in setUp before any adapter is built.
 */
package com.mellelia.jackpot.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellelia.jackpot.JackpotActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewAdapterTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
        UnityPlayer.sentMessages.clear();
        // After a page finishes, "init();" is run; alerts starting with "jp:" are treated as
        // plugin messages.
        Config.setPluginScript("init();", "jp:");
        Config.addAllowingUrl("https://ok.test/");
    }

    /** Builds the adapter as Unity does and returns the WebView it laid over the Unity view. */
    private WebView open() {
        new WebViewAdapter("Web");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The adapter's WebView is the last child added to the content view.
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    private void assertSent(int i, String method, String message) {
        String[] m = UnityPlayer.sentMessages.get(i);
        assertArrayEquals(new String[]{"Web", method, message}, m);
    }

    @Test
    public void pageEventsReachUnity() {
        WebView view = open();
        assertTrue(view.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "https://ok.test/a", null);
        client.onPageFinished(view, "https://ok.test/a");
        assertEquals("init();", shadowOf(view).getLastEvaluatedJavascript());
        client.onReceivedError(view, -2, "down", "https://ok.test/b");
        assertSent(0, "HandleStartLoad", "https://ok.test/a");
        assertSent(1, "HandleSuccessLoad", "https://ok.test/a");
        assertSent(2, "HandleFailureLoad", "https://ok.test/b");
    }

    @Test
    public void pluginAlertReachesUnityDecoded() {
        WebView view = open();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        JsResult result = new JsResult(r -> { });
        // The jp: prefix is stripped and the rest is URL-decoded: %20 and + both become a space
        // and %26 becomes &, giving "a b c&"; the alert is confirmed and reported handled.
        assertTrue(chrome.onJsAlert(view, "https://ok.test/", "jp:a%20b+c%26", result));
        assertTrue(result.getResult());
        // An alert without the prefix isn't handled and sends nothing.
        assertFalse(chrome.onJsAlert(view, "https://ok.test/", "hello", new JsResult(r -> { })));
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertSent(0, "HandleReceiveMessage", "a b c&");
    }

    @Test
    public void navigationOutsideAllowListOpensOutside() {
        WebView view = open();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A host outside the allow list isn't loaded in the view; true is returned and an
        // ACTION_VIEW intent opens it elsewhere.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://evil.test/"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://evil.test/", intent.getDataString());

        // After a page event an allowed link is loaded again through the adapter, once.
        client.onPageStarted(view, "https://ok.test/", null);
        // The first request for an allowed URL is loaded through loadUrl and returns true; when
        // the view asks again for that same URL, false lets it load.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://ok.test/next"));
        assertEquals("https://ok.test/next", shadowOf(view).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(view, "https://ok.test/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link that no installed app opens is dropped, not a crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "nowhere:x"));
    }

    @Test
    public void configAllowListAndUserAgentRules() {
        // A string that isn't a URL is never matched, even after being added.
        Config.addAllowingUrl("not a url");
        assertFalse(Config.isAllowedUrl("not a url"));
        assertTrue(Config.isAllowedUrl("https://ok.test/x"));
        assertFalse(Config.isAllowedUrl("https://ok.testx/"));
        // An entry without a trailing slash allows its own host only.
        Config.addAllowingUrl("https://bare.test");
        assertTrue(Config.isAllowedUrl("https://bare.test/x"));
        assertFalse(Config.isAllowedUrl("https://bare.test.evil/"));
        // Neither a host that only extends the name nor a host placed after @ as user info passes.
        assertFalse(Config.isAllowedUrl("https://bare.test@evil/"));
        assertFalse(Config.isAllowedUrl(null));

        Config.setUserAgent("Game/1", "Game");
        Config.setUserAgent("Other/2", "Game");
        Config.setUserAgent("", "");
        // The first agent set is kept: a later one under the same name and an empty one leave
        // Game/1, and new WebViews use it.
        assertEquals("Game/1", Config.userAgent());
        assertEquals("Game/1", open().getSettings().getUserAgentString());
    }
}
