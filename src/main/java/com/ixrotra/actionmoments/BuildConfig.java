package com.ixrotra.actionmoments;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.ixrotra.actionmoments";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "cn";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.0";
  public static final String FLAVOR_VERSION_MARK;
  public static final boolean ENABLE_LANGUAGE_TOGGLE;
  public static final String DEFAULT_APP_LANGUAGE_TAG;
  static {
    FLAVOR_VERSION_MARK = "CN";
    ENABLE_LANGUAGE_TOGGLE = false;
    DEFAULT_APP_LANGUAGE_TAG = "zh-CN";
  }
}
