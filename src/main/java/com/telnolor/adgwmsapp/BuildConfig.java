package com.telnolor.adgwmsapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telnolor.adgwmsapp";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 88;
  public static final String VERSION_NAME = "9.7";
  public static final long TIMESTAMP = 1795123171781L;
}
