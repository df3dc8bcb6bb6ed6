package com.salesforce.android.service.common.http;

public final class BuildConfig {

    public static final String VERSION_NAME = "8.0.5";

    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    public static final String BUILD_DATE = "5 January 2022";

    public static final String GIT_SHA = "f780c3b";

    public static final String LIBRARY_PACKAGE_NAME = "com.salesforce.android.service.common.http";
}
