package com.zallavan.detect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zallavan.detect";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_BASE_URL = "https://server.example";
  public static final String CAPTURE_MODE = "latency";
}
