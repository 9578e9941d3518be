package com.norvazo.app.pdemo;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.norvazo.app.pdemo";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String VERSION_NAME = "1.9.0";

  public static final int VERSION_CODE = 18;

}
