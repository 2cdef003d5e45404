/*
 * Pairs an app key with its install result and shapes the JSON sent out. Both held objects are
 * hidden, and their fields are exposed as flat properties, read through on each call.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

public class InstallAppDetailsWrapper {
  private final AppKey appKey;
  private final InstallAppDetails installAppDetails;

  public InstallAppDetailsWrapper(AppKey appKey, InstallAppDetails installAppDetails) {
    this.appKey = appKey;
    this.installAppDetails = installAppDetails;
  }

  @JsonIgnore
  public AppKey getAppKey() {
    return appKey;
  }

  @JsonIgnore
  public InstallAppDetails getInstallAppDetails() {
    return installAppDetails;
  }

  public String getAppId() {
    return appKey.getAppId();
  }

  /**
   * Written as the enum constant's name, for example "ACTIVATED".
   */
  public String getStatus() {
    return installAppDetails.getStatus().name();
  }

  /**
   * This and the next three properties are left out of the JSON when null; a message or redirect
   * URL set with null holds an empty string, so it is still written.
   */
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  public String getLaunchUrl() {
    return installAppDetails.getLaunchUrl();
  }

  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  public String getRedirectUrl() {
    return installAppDetails.getRedirectUrl();
  }

  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  public String getMessage() {
    return installAppDetails.getMessage();
  }

  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  public String getEulaContentId() {
    return installAppDetails.getEulaContentId();
  }

  /**
   * NON_EMPTY drops the privacy URL when it is null or an empty string.
   */
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public String getPrivacyUrl() {
    return installAppDetails.getPrivacyUrl();
  }
}
