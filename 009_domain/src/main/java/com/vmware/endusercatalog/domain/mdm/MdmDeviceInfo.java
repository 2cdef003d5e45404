package com.vmware.endusercatalog.domain.mdm;

/**
 * Object for carrying device information fetched from an MDM provider.
 *
 */
public class MdmDeviceInfo {

  private final String deviceID;

  /**
   * No null check, so the id may be null.
   */
  public MdmDeviceInfo(final String deviceID) {
    this.deviceID = deviceID;
  }

  public String getDeviceIdFromMdmDeviceInfo() {
    return deviceID;
  }
}
