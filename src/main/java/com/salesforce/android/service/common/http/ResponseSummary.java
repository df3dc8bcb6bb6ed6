package com.salesforce.android.service.common.http;

import java.net.URL;
import java.util.List;

/**
 * A summary of HTTP Response data.
 */
public interface ResponseSummary {
    /**
     * @return The HTTP case insensitive url which will always include a scheme, host, and path, but
     * may omit the port, query, and the fragment.
     */
    URL getUrl();

    /**
     * Tries to get a header (not a trailer header) that belongs to the ResponseSummary.
     * The ResponseSummary may not actually have a header with the name,
     * not matter how inherently plausible it is, or may have multiple values for the same name.
     * Names are case-insensitive.
     * @param headerName is the header name of interest
     * @return is the first value of the header with headerName or null.
     */
    String getInitialRequestHeader(String headerName);

    /**
     * @return any authentication challenge responsible for the current response.
     */
    List<Challenge> getChallenges();

    /**
     * @return a per-protocol HTTP response code.
     */
    int getCode();
}
