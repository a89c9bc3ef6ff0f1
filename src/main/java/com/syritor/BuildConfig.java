package com.syritor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syritor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.0.12";
  public static final String MEASUREMENT_TRAFFIC = "live";
  public static final boolean MEASUREMENT_ANALYTICS = false;
  public static final boolean MEASUREMENT_CLICK_FIRST_OPEN = false;
}
