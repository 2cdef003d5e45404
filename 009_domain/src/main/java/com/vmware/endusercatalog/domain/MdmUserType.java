/*
 * User authentication types keyed by integer codes 0 to 5.
 */
package com.vmware.endusercatalog.domain;

public enum MdmUserType {
  UNINITIALIZED(0x0),
  ACTIVE_DIRECTORY(0x01),
  BASIC_USER(0x02),
  AUTHENTICATION_PROXY(0x03),
  TOKEN_ONLY(0x04),
  SAML(0x05);

  private int type;

  MdmUserType(int type) {
    this.type = type;
  }

  /**
   * Returns the constant whose code matches, or null for any code outside 0 to 5.
   */
  public static MdmUserType getMdmUserType(int type) {
    for (MdmUserType mdmUserType : MdmUserType.values()) {
      if (mdmUserType.type == type) {
        return mdmUserType;
      }
    }
    return null;
  }
}
