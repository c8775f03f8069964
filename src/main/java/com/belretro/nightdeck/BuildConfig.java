package com.belretro.nightdeck;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belretro.nightdeck";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "web";
  public static final int VERSION_CODE = 10004;
  public static final String VERSION_NAME = "1.0.4";
  public static final String PLAY_LICENSE_KEY = "";
}
