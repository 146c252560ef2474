/*
 * Stand-in for the LINE SDK's LineAccessToken, which no registry here serves. It holds only the
 * token string.
 */
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String accessToken;

    public LineAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
