package com.salesforce.android.service.common.http;

/**
 * A challenge issued during the authentication process.
 */
public interface Challenge {
    /**
     * @return a case-insensitive challenge scheme.
     */
    String getScheme();

    /**
     * @return the protection space. Challenges with a nonnull realm are considered more specific than
     * those with a null realm.
     */
    String getRealm();
}
