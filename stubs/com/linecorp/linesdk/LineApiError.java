/*
 * Stand-in for the LINE SDK's LineApiError, which no registry here serves. It carries only the
 * message of a failed call.
 */
package com.linecorp.linesdk;

public class LineApiError {
    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
