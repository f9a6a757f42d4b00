package ru.dravera.hpsp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.dravera.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1508;
  public static final String VERSION_NAME = "1.5.08";
  public static final String PACKAGE_NAME = "ru.dravera.hpsp";
}
