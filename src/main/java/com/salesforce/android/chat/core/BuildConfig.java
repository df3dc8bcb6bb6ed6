package com.salesforce.android.chat.core;

/**
 * Constants for the library module.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.salesforce.android.chat.core";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "4.3.2";
    public static final String BUILD_TYPE = "release";
    public static final String GIT_SHA = "393dd9b";
    public static final String BUILD_DATE = "28 January 2022";
}
