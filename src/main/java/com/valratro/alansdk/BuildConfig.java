package com.valratro.alansdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.valratro.alansdk";
  public static final String BUILD_TYPE = "release";
  public static final String API_ENDPOINT = "wss://v1.alan.app";
  public static final boolean QR_ENABLED = true;
  public static final int VERSION_CODE = 89;
  public static final String VERSION_NAME = "4.26.0";
}
