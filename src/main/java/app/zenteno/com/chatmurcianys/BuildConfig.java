package app.zenteno.com.chatmurcianys;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.zenteno.com.chatmurcianys";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 233;
  public static final String VERSION_NAME = "23.3";
}
