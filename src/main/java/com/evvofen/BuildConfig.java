package com.evvofen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evvofen";
  public static final String BUILD_TYPE = "release";
  public static final String AES_SECRET_PART = "YOUR_AES_SECRET_PART";
  public static final String AES_IV_PART = "YOUR_AES_IV_PART";
  public static final String ENV = "production";
  public static final int VERSION_CODE = 10140;
  public static final String VERSION_NAME = "1.1.41";
}
