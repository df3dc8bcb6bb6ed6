package com.radaee.viewlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.radaee.viewlib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "torisetsu";
  public static final String AUTHED_MAIL_ADDRESS = "user@mail.example";
  public static final String SECRET_KEY = "YOUR_SECRET_KEY";
}
