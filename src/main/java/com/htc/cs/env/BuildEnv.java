package com.htc.cs.env;

/**
 * Build settings and some security settings.
 */
public class BuildEnv {
  private BuildEnv() {}
  /** Package name of the library. */
  public static final String LIBRARY_PACKAGE_NAME = "com.htc.cs.lib.hms"; 
  /**
   * Not final, so its value can change at runtime and is not inlined as a compile-time constant.
   */
  public static boolean      SECURITY_DEBUG_BUILD = true;
}
