package com.belmeno.tgpatask;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.belmeno.tgpatask";
  public static final String BUILD_TYPE = "release";
  public static final boolean OVERSEA = false;
  public static final boolean FEATURE = false;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1.1.1.146";
}
