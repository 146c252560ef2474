package com.mellelia.jackpot.web;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mellelia.jackpot.Log;
import com.unity3d.player.UnityPlayer;

/**
 * A WebView laid over the Unity view. Page events and plugin messages go to the Unity game object
 * whose name the constructor gets.
 */
public class WebViewAdapter {
    private final Activity mActivity;
    private final String mGameObject;
    private WebView mWebView;
    private volatile boolean mDefaultHeadersRequired;
    private String mFailingUrl;

    /**
     * Called from Unity. The WebView is built on the UI thread of the current Unity activity.
     */
    public WebViewAdapter(String gameObject) {
        mGameObject = gameObject;
        mActivity = UnityPlayer.currentActivity;

        final Activity activity = mActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                String userAgent = Config.userAgent();
                if( userAgent != null ) {
                    settings.setUserAgentString(userAgent);
                }
                webView.setWebViewClient(new AdapterWebViewClient(WebViewAdapter.this));
                webView.setWebChromeClient(new AdapterWebChromeClient(WebViewAdapter.this));
                activity.addContentView(webView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mWebView = webView;
            }
        });
    }

    void log(String message) {
        if( Config.isDebug() ) {
            Log.d("WebViewAdapter: " + message);
        }
    }

    void sendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(mGameObject, method, message);
    }

    boolean isDefaultHeadersRequired() {
        return mDefaultHeadersRequired;
    }

    void setDefaultHeadersRequired(boolean required) {
        mDefaultHeadersRequired = required;
    }

    /**
     * Loads url in the WebView, on the UI thread. The flag is cleared so the WebView's own
     * navigation is not routed back here; the client sets it again at the next page event.
     */
    public void loadUrl(final String url) {
        mDefaultHeadersRequired = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Runs script in the page, on the UI thread.
     */
    public void evaluateJs(final String script) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    void setFailingUrl(String url) {
        mFailingUrl = url;
    }
}
