package com.salesforce.android.service.common.http;

/**
 * A pre-authenticated user
 */
public interface AuthenticatedUser {
    /**
     * @return a unique identifier for the user
     */
    String getUserId();
}
