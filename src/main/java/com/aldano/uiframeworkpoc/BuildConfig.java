package com.aldano.uiframeworkpoc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aldano.uiframeworkpoc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vw";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2 (VW , Build: 3)";
}
