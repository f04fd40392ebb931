package com.galdetix.android.keystone.plugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galdetix.android.keystone.plugin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "civ";
  public static final int VERSION_CODE = 1684253893;
  public static final String VERSION_NAME = "2.0.0 (153023c2) - [4.7.0]";
}
