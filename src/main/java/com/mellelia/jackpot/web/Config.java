/*
 * Holds process-wide static settings for the web view code: a debug flag, a URL allow-list, a user
 * agent with its prefix, and a plugin script with its alert scheme. The setters check their input.
 * The WebView clients read the getters at load and alert events, so a change takes effect at the
 * next such event. setCookie and enableDebugging act on the platform's global CookieManager and
 * WebView state.
 */
package com.mellelia.jackpot.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class Config {
    private static boolean              sIsDebug;
    /**
     * Allow-list of URL prefixes without duplicates; this class only ever adds entries.
     */
    private static ArrayList<String>    sAllowingUrls;
    private static String               sUserAgent;
    private static String               sUserAgentPrefix;
    private static String               sPluginScheme;
    private static String               sPluginScript;

    static {
        Config.sIsDebug             = false;
        Config.sAllowingUrls        = new ArrayList<String>();
        Config.sUserAgent           = null;
        Config.sUserAgentPrefix     = null;
        Config.sPluginScheme        = null;
        Config.sPluginScript        = null;
    }

    public static boolean isDebug() {
        return Config.sIsDebug;
    }

    public static String userAgent() {
        return Config.sUserAgent;
    }

    public static String userAgentPrefix() {
        return Config.sUserAgentPrefix;
    }

    public static String pluginScript() {
        return Config.sPluginScript;
    }

    public static String pluginScheme() {
        return Config.sPluginScheme;
    }

    public static boolean isAllowedUrl(String url) {
        boolean ret = false;

        if( url != null ) {
            for( String allowingUrl : Config.sAllowingUrls ) {
                // The host must be the entry's own, so "https://a.test" does not allow
                // "https://a.test.other/".
                if( url.startsWith(allowingUrl) && Objects.equals(Uri.parse(url).getHost(), Uri.parse(allowingUrl).getHost()) ) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public static void setUserAgent(String userAgent, String userAgentPrefix) {
        // Both values must be non-empty and the agent must begin with the prefix; otherwise the
        // previous pair is kept unchanged.
        if( userAgent != null && userAgentPrefix != null && userAgent.length() > 0 && userAgentPrefix.length() > 0 ) {
            if( userAgent.startsWith(userAgentPrefix) ) {
                Config.sUserAgent = userAgent;
                Config.sUserAgentPrefix = userAgentPrefix;
            }
        }
    }

    public static void setPluginScript(String script, String scheme) {
        // These values are not checked. A null or empty script skips injection in onPageFinished,
        // and a null or empty scheme turns off alert handling in onJsAlert.
        Config.sPluginScript = script;
        Config.sPluginScheme = scheme;
    }

    public static void addAllowingUrl(String allowingUrl) {
        if( allowingUrl != null ) {
            try {
                // The URL object is built only to reject strings it cannot parse, such as ones
                // without a known protocol.
                new URL(allowingUrl);
            }
            catch( Exception e) {
                //-------- Invalid urls
                return;
            }

            if( !Config.sAllowingUrls.contains(allowingUrl) ) {
                Config.sAllowingUrls.add(allowingUrl);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void setCookie(String targetUrl, HashMap<String, String> cookie) {
        // create cookie string
        String ckName = cookie.get("name");
        String ckValue = cookie.get("value");
        String ckExpires = cookie.get("expires");

        // A missing name or value becomes "null" in the string. For example, name a, value 1 and
        // no expires give "a=1".
        String ckString = ckName + "=" + ckValue;
        if (ckExpires != null && !ckExpires.isEmpty()) {
            ckString += ";Expires=" + ckExpires;
        }

        // From API 21 CookieManager syncs itself and flush() persists the cookie. Older versions
        // need a CookieSyncManager created first and sync() called.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            CookieManager.getInstance().setCookie(targetUrl, ckString);
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().flush();
        }
        else {
            CookieSyncManager.createInstance(UnityPlayer.currentActivity);
            CookieManager.getInstance().setCookie(targetUrl, ckString);
            CookieSyncManager.getInstance().sync();
            CookieManager.getInstance().setAcceptCookie(true);
            //-------- Skip flush()
        }
    }

    @SuppressLint("NewApi")
    public static void enableDebugging() {
        Config.sIsDebug = true;

        // check android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Enable remote debugging through chrome remote tools
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            });
        }
    }

    //=========================================================
    // global deal
    //=========================================================
    private static void runOnUiThread(Runnable runnable) {
        // Needs a current Unity activity. The runnable runs at once if the caller is already on
        // the UI thread; otherwise it is posted to that thread.
        Activity app = UnityPlayer.currentActivity;
        app.runOnUiThread(runnable);
    }

}
