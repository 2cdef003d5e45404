package com.vmware.endusercatalog.domain.workspace;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Map;

/**
 * Device record of a workspace user. Every field is final, but extendedAttributeMap is stored and
 * returned as passed, not copied. Changes the caller makes to that map show through
 * getExtendedAttributeMap.
 */
public class WorkspaceUserDevice implements Serializable {

  private static final long serialVersionUID = -8866588795104304280L;
  private final String deviceId;
  /**
   * Boxed Long, so a missing login time is null rather than 0.
   */
  private final Long lastLoginTime;
  private final String machineName;
  private final String osFamily;
  private final String osName;
  private final String osVersion;
  private final ThinappDeviceStatus status;
  private final String userDeviceId;
  private final Map<String, String> extendedAttributeMap;

  /**
   * deviceId, machineName and status are required, and a null in any throws
   * IllegalArgumentException. The optional strings osFamily, osName, osVersion and userDeviceId
   * become "" when unset, so their getters never return null. lastLoginTime and
   * extendedAttributeMap stay null when unset.
   */
  public WorkspaceUserDevice(Builder builder) {
    Preconditions.checkArgument(builder != null, "Builder cannot be null");
    Preconditions.checkArgument(builder.deviceId != null, "deviceId can't be null");
    Preconditions.checkArgument(builder.machineName != null, "machineName can't be null");
    Preconditions.checkArgument(builder.status != null, "status can't be null");

    this.deviceId = builder.deviceId;
    this.machineName = builder.machineName;
    this.lastLoginTime = builder.lastLoginTime;
    this.osFamily = builder.osFamily == null ? "" : builder.osFamily;
    this.osName = builder.osName == null ? "" : builder.osName;
    this.osVersion = builder.osVersion == null ? "" : builder.osVersion;
    this.status = builder.status;
    // userDeviceId is optional here, unlike in ThinappDeviceRequest. Unset, it becomes "", not
    // null.
    this.userDeviceId = builder.userDeviceId == null ? "" : builder.userDeviceId;
    this.extendedAttributeMap = builder.extendedAttributeMap;
  }

  /**
   * @return the deviceId
   */
  public String getDeviceId() {
    return deviceId;
  }

  /**
   * @return the lastLoginTime
   */
  public Long getLastLoginTime() {
    return lastLoginTime;
  }

  /**
   * @return the machineName
   */
  public String getMachineName() {
    return machineName;
  }

  /**
   * @return the osFamily
   */
  public String getOsFamily() {
    return osFamily;
  }

  /**
   * @return the osName
   */
  public String getOsName() {
    return osName;
  }

  /**
   * @return the osVersion
   */
  public String getOsVersion() {
    return osVersion;
  }

  /**
   * @return the userDeviceId
   */
  public String getUserDeviceId() {
    return userDeviceId;
  }

  public ThinappDeviceStatus getStatus() {
    return status;
  }

  /**
   * @return the extendedAttributeMap
   */
  public Map<String, String> getExtendedAttributeMap() {
    return extendedAttributeMap;
  }

  /**
   * Fields stay null until build(). The constructor then enforces the required ones and fills
   * defaults, so setters may run in any order and none validates on its own.
   */
  public static class Builder {

    String deviceId;
    Long lastLoginTime;
    String machineName;
    String osFamily;
    String osName;
    String osVersion;
    String userDeviceId;
    ThinappDeviceStatus status;
    Map<String, String> extendedAttributeMap;

    /**
     *
     * @param deviceId
     *          the deviceId of the user from the workspace
     * @return the builder object
     */
    public Builder setDeviceId(String deviceId) {
      this.deviceId = deviceId;
      return this;
    }

    /**
     *
     * @param lastLoginTime
     *          the lastLoginTime to set
     * @return the builder
     */
    public Builder setLastLoginTime(Long lastLoginTime) {
      this.lastLoginTime = lastLoginTime;
      return this;
    }

    /**
     *
     * @param machineName
     *          the machineName to set
     * @return the builder
     */
    public Builder setMachineName(String machineName) {
      this.machineName = machineName;
      return this;
    }

    /**
     *
     * @param osFamily
     *          the osFamily to set
     * @return the builder
     */
    public Builder setOsFamily(String osFamily) {
      this.osFamily = osFamily;
      return this;
    }

    /**
     *
     * @param osName
     *          the osName to set
     * @return the builder
     */
    public Builder setOsName(String osName) {
      this.osName = osName;
      return this;
    }

    /**
     *
     * @param osVersion
     *          the osVersion to set
     * @return the builder
     */
    public Builder setOsVersion(String osVersion) {
      this.osVersion = osVersion;
      return this;
    }

    /**
     *
     * @param userDeviceId
     *          the userDeviceId to set
     * @return the builder
     */
    public Builder setUserDeviceId(String userDeviceId) {
      this.userDeviceId = userDeviceId;
      return this;
    }

    /**
     *
     * @param status
     *          the status to set
     * @return the builder
     */
    public Builder setStatus(ThinappDeviceStatus status) {
      this.status = status;
      return this;
    }

    /**
     *
     * @param extendedAttributeMap
     *          the extendedAttributeMap to set
     * @return the builder
     */
    public Builder setExtendedAttributeMap(Map<String, String> extendedAttributeMap) {
      this.extendedAttributeMap = extendedAttributeMap;
      return this;
    }

  }

}
