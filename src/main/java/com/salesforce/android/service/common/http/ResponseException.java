/*
 * Exception carrying an HTTP error code and the response body along with its message, read back
 * through getters.
 */
package com.salesforce.android.service.common.http;

/**
 * ResponseException which contains code and body of unsuccessful response
 */
public class ResponseException extends Exception {
    /**
     * These fields are package-private and final, set once in the constructor.
     */
    final int mErrorCode;
    final String mResponseBody;

    public ResponseException(String message, int errorCode, String responseBody) {
        super(message);
        mErrorCode = errorCode;
        mResponseBody = responseBody;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getResponseBody() {
        return mResponseBody;
    }
}
