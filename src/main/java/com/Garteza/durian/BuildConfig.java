package com.Garteza.durian;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Garteza.durian";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10512;
  public static final String VERSION_NAME = "1.5.12";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "32324644393930";
}
