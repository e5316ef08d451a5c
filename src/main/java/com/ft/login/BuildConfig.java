package com.ft.login;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bluerabbit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google_play_7";
  public static final String APP_NAME = "bluerabbit";
  public static final String AES_KEY = "AES_KEY_16_CHARS";
  public static final String AES_IV = "AES_IV_16_CHARS_";
  public static final String MD5_KEY = "MD5_KEY_PLACEHOLDER";
  public static final String VERSION = "040202";
  public static final String AD_ID_BANNER = "0";
  public static final String AD_ID_INTERSTITIAL = "0";
  public static final String AD_ID_OPEN = "0";
  public static final String URL_SERVER = "https://api.server.example";
  public static final String URL_SERVER_PROXY = "https://proxy.server.example";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "4.2.2";
}
