package com.salesforce.android.service.common.http;

/**
 * Obtain and refresh access tokens from an AuthenticatedUser
 */
public interface AuthTokenProvider {

    /**
     * @return the access token
     */
    String getToken();

    /**
     * @return the type of token
     */
    String getTokenType();

    /**
     * @return if the underlying access token can be refreshed
     */
    boolean canRefresh();

    /**
     * Should only be called where {@link AuthTokenProvider#canRefresh()} is true.
     *
     * @param responseSummary response summary containing access token
     */
    void refreshToken(ResponseSummary responseSummary);
}
