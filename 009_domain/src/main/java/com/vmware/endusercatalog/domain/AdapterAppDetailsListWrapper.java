/*
 * Immutable holder for a list of per-app entitlement wrappers, two load-complete flags and device
 * info, created only through its nested Builder. Jackson deserializes JSON into it through the
 * Builder: each withX method takes JSON property X, unknown properties are ignored, and build()
 * passes the builder to the constructor. The constructor rejects a null entitlements list, while
 * the flags and device info may be left unset and stay false or null.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;

import java.util.List;

@JsonDeserialize(builder = AdapterAppDetailsListWrapper.Builder.class)
public class AdapterAppDetailsListWrapper {
  private final List<AdapterAppDetailsWrapper> entitlements;
  private final boolean areAllEntitlementsLoaded;
  private final boolean areAllProfilesLoaded;
  private final DeviceInfo deviceInfo;

  public AdapterAppDetailsListWrapper(Builder builder) {
    // Only the list is checked, so an empty list passes; it is stored by reference, so later
    // changes to the builder's list show through getEntitlements.
    Preconditions.checkArgument(builder.entitlements != null, "Entitlements list is null.");
    entitlements = builder.entitlements;
    areAllEntitlementsLoaded = builder.areAllEntitlementsLoaded;
    areAllProfilesLoaded = builder.areAllProfilesLoaded;
    deviceInfo = builder.deviceInfo;
  }

  public List<AdapterAppDetailsWrapper> getEntitlements() {
    return entitlements;
  }

  public boolean areAllEntitlementsLoaded() {
    return areAllEntitlementsLoaded;
  }

  public boolean areAllProfilesLoaded() {
    return areAllProfilesLoaded;
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  /**
   * The "with" prefix maps the JSON field areAllProfilesLoaded to withAreAllProfilesLoaded; a
   * field absent from the JSON leaves its builder value at the Java default.
   */
  @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "with")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {
    List<AdapterAppDetailsWrapper> entitlements;
    boolean areAllEntitlementsLoaded;
    boolean areAllProfilesLoaded;
    DeviceInfo deviceInfo;

    public Builder withEntitlements(List<AdapterAppDetailsWrapper> entitlements) {
      this.entitlements = entitlements;
      return this;
    }

    public Builder withAreAllEntitlementsLoaded(boolean areAllEntitlementsLoaded) {
      this.areAllEntitlementsLoaded = areAllEntitlementsLoaded;
      return this;
    }

    public Builder withAreAllProfilesLoaded(boolean areAllProfilesLoaded) {
      this.areAllProfilesLoaded = areAllProfilesLoaded;
      return this;
    }

    public Builder withDeviceInfo(DeviceInfo deviceInfo) {
      this.deviceInfo = deviceInfo;
      return this;
    }

    public AdapterAppDetailsListWrapper build() {
      return new AdapterAppDetailsListWrapper(this);
    }
  }
}
