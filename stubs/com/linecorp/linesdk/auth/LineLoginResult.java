/*
 * Stand-in for the LINE SDK's LineLoginResult, which no registry here serves. A result is either
 * a success with the credential and profile, or an error.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineCredential lineCredential;
    private final LineProfile lineProfile;
    private final LineApiError errorData;

    /** A successful login. */
    public LineLoginResult(LineCredential lineCredential, LineProfile lineProfile) {
        this.lineCredential = lineCredential;
        this.lineProfile = lineProfile;
        this.errorData = null;
    }

    /** A failed or cancelled login. */
    public LineLoginResult(LineApiError errorData) {
        this.lineCredential = null;
        this.lineProfile = null;
        this.errorData = errorData;
    }

    public boolean isSuccess() {
        return errorData == null;
    }

    public LineApiError getErrorData() {
        return errorData;
    }

    public LineCredential getLineCredential() {
        return lineCredential;
    }

    public LineProfile getLineProfile() {
        return lineProfile;
    }
}
