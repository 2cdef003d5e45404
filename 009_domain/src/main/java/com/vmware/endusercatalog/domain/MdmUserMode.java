/*
 * User staging modes, each with its integer code.
 */
package com.vmware.endusercatalog.domain;

public enum MdmUserMode {
  STAGING_DISABLED(0x0),
  SINGLE_KNOWN_USER_STAGING(0x01),
  SINGLE_UNKNOWN_USER_STAGING(0x02),
  MULTIPLE_USER_STAGING(0x04),
  KNOWN_USER_MULTIPLE_USER(0x05),
  UNKNOWN_USER_MULTIPLE_USER(0x06);

  private int type;

  MdmUserMode(int type) {
    this.type = type;
  }

  public int getUserType() {
    return type;
  }

  /**
   * Linear search over all constants; a code with no match, such as 0x03, returns null.
   */
  public static MdmUserMode getMdmUserMode(int type) {
    for (MdmUserMode mdmUserMode : MdmUserMode.values()) {
      if (mdmUserMode.type == type) {
        return mdmUserMode;
      }
    }
    return null;
  }
}
