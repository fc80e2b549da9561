package com.pelvorix.vpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.pelvorix.vpn.qa";

  public static final String BUILD_TYPE = "web";

  public static final boolean QA_BUILD = false;

  public static final boolean MAIN_WEBSITE_UPDATE_CHANNEL = true;

  public static final boolean PAID_DISTRIBUTION = false;

  public static final boolean STORE_DISTRIBUTION = true;

  public static final boolean WEBSITE_UPDATES = true;

  public static final boolean QA_DIAGNOSTICS = false;

  public static final int VERSION_CODE = 114;

  public static final String VERSION_NAME = "1.4.25";
}
