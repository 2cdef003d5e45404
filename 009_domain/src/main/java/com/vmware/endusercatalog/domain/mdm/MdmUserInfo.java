package com.vmware.endusercatalog.domain.mdm;

/**
 * Object for carrying user information fetched from an MDM provider.
 *
 */
public class MdmUserInfo {

  private final String userId;

  /**
   * No null check, so the id may be null.
   */
  public MdmUserInfo(final String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}
