/*
 * Stand-in for the LINE SDK's LineProfile, which no registry here serves. It holds only the
 * user id of a login.
 */
package com.linecorp.linesdk;

public class LineProfile {
    private final String userId;

    public LineProfile(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
