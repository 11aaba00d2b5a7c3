package com.valvalia.altizure;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvalia.altizure";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chinaTarget26";
  public static final int VERSION_CODE = 94;
  public static final String VERSION_NAME = "3.9.5";
  public static final boolean IS_CHINA_EDITION = true;
  public static final String FLAVOR_region = "china";
  public static final String FLAVOR_target_sdk_version = "target26";
}
