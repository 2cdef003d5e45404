/*
 * Launcher URL schemes and a user-agent check for the awjade one.
 */
package com.vmware.endusercatalog.domain;

/**
 * URL schemes used by the launcher
 */
public enum LauncherUrlScheme {
  AWJADE("awjade"),
  HTTPS("https");

  private final String name;

  LauncherUrlScheme(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * userAgent must be non-null; any string containing "awjade" returns true.
   */
  public static boolean isUrlSchemeChangeNeeded(String userAgent) {
    return userAgent.contains(AWJADE.getName());
  }
}
