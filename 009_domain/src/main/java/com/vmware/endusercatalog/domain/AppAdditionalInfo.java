/*
 * Mutable, serializable record of extra app metadata: categories, version, size, price, URLs,
 * approval and deployment flags, VPN identifiers and per-device ThinApp activation states. Lombok
 * builds a getter and setter for every field except useAirwatchBrowser, whose setter is turned off
 * so that it is written only through setAirwatchBrowser. Lombok skips any method written here by
 * hand, and the hand-written setters have the same effect as generated ones.
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.domain.workspace.ThinappDeviceActivationState;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AppAdditionalInfo implements Serializable {
  private static final long serialVersionUID = -3578847732877763382L;
  /**
   * Starts as an empty set so addCategory works at once; if setAppCategories is given null,
   * addCategory and isAppInThisCategory throw NullPointerException.
   */
  private Set<AppCategory> appCategories = new HashSet<>();
  private String version;
  private long size;
  private String price;
  private String iconUrl;
  private String launchUrl;
  private String installMessage;
  private boolean mgmtRequired;
  private String description;
  private Map<String, Object> optionalAppInfo;
  private boolean isPerDeviceActivationRequired;
  private boolean approvalRequired;
  private String approvalMessage;
  private boolean mdmManagedAutoDeployed;
  private String versionHash;
  private String packageFamilyName;
  private Map<String, ThinappDeviceActivationState> thinappDeviceActivations;
  // Set through setAirwatchBrowser only
  @Setter(AccessLevel.NONE)
  private boolean useAirwatchBrowser;
  private String vpnAdapterAppId;
  private String vpnAppBundleId;
  private String vpnAppId;
  private String bundleId;
  private String creator;
  private boolean approvalRequiredForMdmApp;
  private String statusMessageForMdmApp;
  private boolean autoDeploy;

  public void setAirwatchBrowser(boolean useAirwatchBrowser) {
    this.useAirwatchBrowser = useAirwatchBrowser;
  }

  public boolean isUseAirwatchBrowser() {
    return useAirwatchBrowser;
  }

  /**
   * Adding a category name twice adds nothing the second time only if AppCategory's equals and
   * hashCode treat the two as equal.
   */
  public void addCategory(String category) {
    appCategories.add(new AppCategory(category));
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setPrice(String price) {
    this.price = price;
  }

  public void setAppCategories(Set<AppCategory> appCategories) {
    this.appCategories = appCategories;
  }

  public boolean isAppInThisCategory(AppCategory category) {
    return appCategories.contains(category);
  }

  public void setVersionHash(String versionHash) {
    this.versionHash = versionHash;
  }

  public void setPackageFamilyName(String packageFamilyName) {
    this.packageFamilyName = packageFamilyName;
  }
}
