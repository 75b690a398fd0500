package com.zenderex.aliencatcher.casual;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenderex.aliencatcher.casual";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.6";
  public static final int VERSION_CODE = 117;
}
