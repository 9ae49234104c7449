package com.zennerel.app.Zither;

public final class BuildConfig {
  /**
   * Whether this is a debug build.
   */
  public static final boolean DEBUG = false;

  /**
   * The application id.
   */
  public static final String APPLICATION_ID = "com.zennerel.app.Zither";

  /**
   * The build type.
   */
  public static final String BUILD_TYPE = "release";

  /**
   * The ABI flavor.
   */
  public static final String FLAVOR_abi = "arm7a";

  /**
   * The version flavor.
   */
  public static final String FLAVOR_version = "QQ";

  /**
   * The combined flavor.
   */
  public static final String FLAVOR = "arm7aQQ";

  /**
   * The version code.
   */
  public static final int VERSION_CODE = 24;

  /**
   * The version name.
   */
  public static final String VERSION_NAME = "2.2";
}
