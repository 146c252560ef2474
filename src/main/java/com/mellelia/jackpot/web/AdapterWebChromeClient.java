/*
 * Sends web page console output to the adapter's log. JavaScript alerts that start with the plugin
 * scheme become messages: the rest of the alert text is URL-decoded and passed to the adapter as
 * HandleReceiveMessage.
 */
package com.mellelia.jackpot.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class AdapterWebChromeClient extends WebChromeClient {
    private WebViewAdapter mAdapter;

    private static final String kMessageReceiveMessage = "HandleReceiveMessage";

    public AdapterWebChromeClient(WebViewAdapter adapter) {
        super();

        mAdapter = adapter;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        mAdapter.log(cm.message());
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean ret = false;

        String ps = Config.pluginScheme();
        if( ps != null && ps.length() > 0 ) {
            // A matching alert is confirmed without showing a dialog. For example, with scheme
            // "app:" the alert "app:a%20b" sends "a b". Any other alert returns false so the
            // WebView handles it normally.
            if( message.startsWith(ps) ) {
                ret = true;
                String decoded = this.decodeUrlString(message.substring(ps.length()));

                if( decoded != null && mAdapter != null ) {
                    mAdapter.sendMessage( kMessageReceiveMessage, decoded );
                }

                result.confirm();
            }
        }

        return ret;
    }

    private String decodeUrlString(String src) {
        String decoded = null;

        try {
            // The result stays null on a malformed escape such as a lone "%", and a null result
            // skips sending.
            decoded = URLDecoder.decode(src, "utf-8");
        }
        catch( UnsupportedEncodingException | IllegalArgumentException e ) {
            mAdapter.log("unsupported encoding format: " + src);
            mAdapter.log( e.getMessage() );
        }
        finally {
            return decoded;
        }
    }
}
