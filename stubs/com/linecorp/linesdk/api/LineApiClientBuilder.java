/*
 * Stand-in for the LINE SDK's LineApiClientBuilder, which no registry here serves. It builds the
 * stand-in LineApiClient.
 */
package com.linecorp.linesdk.api;

import android.content.Context;

public class LineApiClientBuilder {
    /** The stand-in holds one session for any channel, so neither argument is kept. */
    public LineApiClientBuilder(Context context, String channelId) {
    }

    public LineApiClient build() {
        return new LineApiClient();
    }
}
