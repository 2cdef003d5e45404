/*
 * Fixed awjade URIs for native clients, each read through getName().
 */
package com.vmware.endusercatalog.domain;

/**
 * Encapsulates the schemes used by the native clients.
 */
public enum NativeClientUri {
  AWJADE_ABOUT("awjade://about"),
  /**
   * V1 logout codes follow the constant names: 0 is a plain logout, 1 an invalid access token and
   * 2 a server-initiated logout.
   */
  AWJADE_V1_LOGOUT("awjade://logout?code=0"),
  AWJADE_V1_LOGOUT_AS_INVALID_ACCESS_TOKEN("awjade://logout?code=1"),
  AWJADE_V1_LOGOUT_AS_SERVER_INITIATED("awjade://logout?code=2"),
  /**
   * V2 logouts use the notify action form with the same codes; the NO_POPUP variant adds
   * popup=none.
   */
  AWJADE_V2_LOGOUT("awjade://notify?action=LOGOUT&code=0"),
  AWJADE_V2_LOGOUT_NO_POPUP("awjade://notify?action=LOGOUT&code=0&popup=none"),
  AWJADE_V2_LOGOUT_AS_INVALID_ACCESS_TOKEN("awjade://notify?action=LOGOUT&code=1"),
  AWJADE_V2_LOGOUT_AS_SERVER_INITIATED("awjade://notify?action=LOGOUT&code=2"),
  AWJADE_REDIRECT("awjade://redirect"),
  AWJADE_MDM_UNENROLL("awjade://notify?action=MDM_UNENROLL");

  private final String name;

  NativeClientUri(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
