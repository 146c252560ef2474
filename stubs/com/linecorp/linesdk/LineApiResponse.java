/*
 * Stand-in for the LINE SDK's LineApiResponse, which no registry here serves. It tells only
 * whether a call succeeded and, if not, its error; R is the type of the response data, which no
 * call of this stand-in carries.
 */
package com.linecorp.linesdk;

public class LineApiResponse<R> {
    private final LineApiError errorData;

    /** A null error means the call succeeded. */
    public LineApiResponse(LineApiError errorData) {
        this.errorData = errorData;
    }

    public boolean isSuccess() {
        return errorData == null;
    }

    public LineApiError getErrorData() {
        return errorData;
    }
}
