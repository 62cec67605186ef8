package me.getscreen.agent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "me.getscreen.agent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "meNonMarketNonAddon";
  public static final int VERSION_CODE = 294;
  public static final String VERSION_NAME = "1.7.294";
  // Fields from product flavor: me
  public static final String PROGRAM_NAME = "Getscreen.me";
  public static final String PROGRAM_SERVER = "getscreen.me";
  public static final boolean PROGRAM_RU = false;
  public static final boolean USE_ADDON = false;
  public static final boolean GOOGLE_PLAY = false;
 // Field from the product flavor: me
  public static final String FLAVOR_server = "me";
 // Fields from product flavor: nonMarket
 // Field from the product flavor: nonMarket
  public static final String FLAVOR_market = "nonMarket";
 // Fields from product flavor: nonAddon
 // Field from the product flavor: nonAddon
  public static final String FLAVOR_addon = "nonAddon";
}
