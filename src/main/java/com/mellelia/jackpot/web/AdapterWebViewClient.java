/*
 * Reports page loads of the adapter's WebView as start, success and failure messages, and decides
 * which navigations stay inside the view. URLs outside Config's allow-list go to an external app.
 * Allowed URLs are routed through the adapter while its default-headers flag is set. Every load
 * event sets that flag back to true, and all four handlers ignore javascript: URLs.
 */
package com.mellelia.jackpot.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdapterWebViewClient extends WebViewClient {
    private WebViewAdapter mAdapter;

    private static final String kMessageStartLoad   = "HandleStartLoad";
    private static final String kMessageSuccessLoad = "HandleSuccessLoad";
    private static final String kMessageFailureLoad = "HandleFailureLoad";

    public AdapterWebViewClient(WebViewAdapter adapter) {
        super();

        mAdapter = adapter;
    }

    @Override
    public boolean shouldOverrideUrlLoading (WebView view, String url) {
        boolean ret = false;

        // Returning false lets the WebView load the URL itself; returning true means the
        // navigation was handled here.
        if( !url.startsWith("javascript:") ) {
            // Urls that are not allowed are opened outside the web view
            if( !Config.isAllowedUrl(url) ) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Context ctx = view.getContext();
                if( ctx != null ) {
                    try {
                        ctx.startActivity(intent);
                    }
                    catch( ActivityNotFoundException e ) {
                        //-------- No app opens this url: it is dropped
                    }
                }

                ret = true;
            }
            else if( mAdapter.isDefaultHeadersRequired() ) {
                mAdapter.loadUrl(url);
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if( !url.startsWith("javascript:") ) {
            mAdapter.setDefaultHeadersRequired(true);
            mAdapter.sendMessage(kMessageStartLoad, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url){
        super.onPageFinished(view, url);

        if( !url.startsWith("javascript:") ) {
            mAdapter.setDefaultHeadersRequired(true);
            // The plugin script is evaluated after each page finishes and before HandleSuccessLoad
            // is sent, so it has already run when the success message goes out.
            String script = Config.pluginScript();
            if( mAdapter != null ) {
                if( script != null && script.length() > 0 ) {
                    mAdapter.evaluateJs(script);
                }
                mAdapter.sendMessage(kMessageSuccessLoad, url);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        if( !failingUrl.startsWith("javascript:") ) {
            if( mAdapter != null ) {
                mAdapter.setDefaultHeadersRequired(true);
                // The failing URL is both stored on the adapter and sent with HandleFailureLoad.
                mAdapter.setFailingUrl(failingUrl);
                mAdapter.sendMessage(kMessageFailureLoad, failingUrl);
            }
        }
    }
}
