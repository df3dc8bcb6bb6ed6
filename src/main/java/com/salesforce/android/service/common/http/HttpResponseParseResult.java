package com.salesforce.android.service.common.http;

import java.util.List;
import java.util.Map;

/**
 * Result of parsing an HTTP response.
 * @param <T> type of body
 */
public class HttpResponseParseResult<T> {
    /**
     * Each name maps to a list because HTTP headers may repeat.
     */
    private Map<String, List<String>> mResponseHeaders;
    private int mStatusCode;
    private T mBody;

    public HttpResponseParseResult(Map<String, List<String>> responseHeaders, int statusCode, T
            body) {
        mResponseHeaders = responseHeaders;
        mStatusCode = statusCode;
        mBody = body;
    }

    /**
     * @param headerName name of the header
     * @return value of the header with the given name, or {@code null} if there is no such header
     */
    public String getResponseHeaderValue(String headerName) {
        // Checking the key first avoids calling isEmpty on a missing entry.
        if (mResponseHeaders.containsKey(headerName)) {
            List<String> headerValues = mResponseHeaders.get(headerName);
            // A header present with no values reads as absent, same as a missing one.
            if (!headerValues.isEmpty()) {
                // Only the first value is returned; two Set-Cookie entries yield just the first.
                return headerValues.get(0);
            }
        }
        return null;
    }

    /**
     * @return the response status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * @return the response body mapped into a new class type.
     */
    public T getBody() {
        return mBody;
    }
}
