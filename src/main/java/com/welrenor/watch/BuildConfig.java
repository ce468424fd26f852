package com.welrenor.watch;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.welrenor.watch.trial";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.6.1";
  public static final String SERVER_BASE_URL = "https://server.example/trial";
  public static final boolean TRIAL_MODE = true;
  public static final String OAUTH_RETURN_SCHEME = "welrenor-trial";
}
