package com.belvonor.cloudphone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvonor.cloudphone";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000237;
  public static final String VERSION_NAME = "1.5.015";
}
