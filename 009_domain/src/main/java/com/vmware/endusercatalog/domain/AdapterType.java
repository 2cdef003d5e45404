/*
 * Lists the four adapter kinds, each paired with a lowercase name from getName; for example,
 * MOBILE_FLOWS gives "mobileflows".
 */
package com.vmware.endusercatalog.domain;

public enum AdapterType {
  MDM("mdm"),
  WORKSPACE("workspace"),
  OKTA("okta"),
  MOBILE_FLOWS("mobileflows");

  private final String name;

  AdapterType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

}
