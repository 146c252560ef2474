/*
 * Stand-in for the LINE SDK's LineApiClient, which no registry here serves. It reaches no LINE
 * server: logout answers from the session that LineLoginApi keeps after a successful login.
 */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponse;

public class LineApiClient {
    /** Token of the last successful login, or null when none is held. Shared by all clients. */
    static LineAccessToken currentToken;

    LineApiClient() {
    }

    /** Ends the held session; fails when no login is held. */
    public LineApiResponse<?> logout() {
        synchronized (LineApiClient.class) {
            if (currentToken == null) {
                return new LineApiResponse<Void>(new LineApiError("Not logged in"));
            }
            currentToken = null;
            return new LineApiResponse<Void>(null);
        }
    }
}
