/*
 * Immutable description of an adapter's server connection: product name, API and device services
 * URLs, organization group data, versions and user domain. It is created through the nested
 * Builder, whose with-methods chain in any order, each overwriting the value it sets. build()
 * hands the builder to the constructor, which copies every field. Only apiServerUrl is required;
 * every other value may stay null.
 */
package com.vmware.endusercatalog.domain;

import com.google.common.base.Preconditions;

import java.util.List;

public class AdapterDetails {
  private final String productName;
  private final String apiServerUrl;
  private final String deviceServicesUrl;
  private final String organizationGroupId;
  private final String apiVersion;
  private final String productVersion;
  private final String userDomain;
  private final List<String> organizationGroups;

  public AdapterDetails(Builder builder) {
    // Needed because the constructor is public and can be called directly, not only from build().
    Preconditions.checkArgument(builder != null, "Builder cannot be null");
    // A null URL throws IllegalArgumentException; an empty string passes.
    Preconditions.checkArgument(builder.apiServerUrl != null, "Url must be present");
    productName = builder.productName;
    apiServerUrl = builder.apiServerUrl;
    deviceServicesUrl = builder.deviceServicesUrl;
    organizationGroupId = builder.organizationGroupId;
    apiVersion = builder.apiVersion;
    productVersion = builder.productVersion;
    userDomain = builder.userDomain;
    // Stored by reference, so changing the list after build changes what getOrganizationGroups
    // returns.
    organizationGroups = builder.organizationGroups;
  }

  public String getProductName() {
    return productName;
  }

  public String getApiServerUrl() {
    return apiServerUrl;
  }

  public String getDeviceServicesUrl() {
    return deviceServicesUrl;
  }

  public String getOrganizationGroupId() {
    return organizationGroupId;
  }

  public String getApiVersion() {
    return apiVersion;
  }

  public String getProductVersion() {
    return productVersion;
  }

  public String getUserDomain() {
    return userDomain;
  }

  public List<String> getOrganizationGroups() {
    return organizationGroups;
  }

  /**
   * The builder stays mutable after build(), so building twice gives two objects that share the
   * same organizationGroups list.
   */
  public static class Builder {
    private String productName;
    private String apiServerUrl;
    private String deviceServicesUrl;
    private String organizationGroupId;
    private String apiVersion;
    private String productVersion;
    private String userDomain;
    private List<String> organizationGroups;

    public Builder withProductName(String productName) {
      this.productName = productName;
      return this;
    }

    public Builder withApiServerUrl(String apiServerUrl) {
      this.apiServerUrl = apiServerUrl;
      return this;
    }

    public Builder withDeviceServicesUrl(String deviceServicesUrl) {
      this.deviceServicesUrl = deviceServicesUrl;
      return this;
    }

    public Builder withOrganizationGroupId(String organizationGroupId) {
      this.organizationGroupId = organizationGroupId;
      return this;
    }

    public Builder withApiVersion(String apiVersion) {
      this.apiVersion = apiVersion;
      return this;
    }

    public Builder withProductVersion(String productVersion) {
      this.productVersion = productVersion;
      return this;
    }

    public Builder withUserDomain(String userDomain) {
      this.userDomain = userDomain;
      return this;
    }

    public Builder withOrganizationGroups(List<String> organizationGroups) {
      this.organizationGroups = organizationGroups;
      return this;
    }

    public AdapterDetails build() {
      return new AdapterDetails(this);
    }
  }

}
