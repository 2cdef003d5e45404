/*
 * Holds one catalog entry that a user is entitled to, and is built through the nested Builder.
 * Callers chain setters on a Builder, and build() hands the builder to the constructor, which
 * checks the required values and copies each one across. Most fields are fixed after construction.
 * The launch URL, favorite flag and order, visibility, and install status and message can still be
 * changed later. Install status and message live in an InstallInfo object that the Builder
 * creates, so an entitlement and its builder point at the same instance. Two flags are read from
 * the loose optionalAppInfo map rather than from fields.
 */
package com.vmware.endusercatalog.domain;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Map;

public class UserEntitlement implements Serializable {

  private static final long serialVersionUID = 6021789108169116456L;

  private final String name;
  private final String iconUrl;
  private final boolean useAirwatchBrowser;
  /**
   * Not final, so setLaunchUrl can replace it after construction.
   */
  private String launchUrl;
  private final String appId;
  private final String bundleId;
  private final AppType type;
  private final AppSubType subType;
  /**
   * Favorite flag, order and visibility are the other mutable fields, and each has a plain setter
   * with no validation.
   */
  private boolean favoriteApp;
  private int favoriteAppOrder;
  private final AppDisplayStatus displayStatus;
  private final String version;
  private boolean visible;
  private final long size;
  private final String price;
  /**
   * The reference is final, but the object it points to is changed by setInstallStatus and
   * setInstallMessage. It is the Builder's own instance, not a copy.
   */
  private final InstallInfo installInfo;
  private final boolean mgmtRequired;
  private final boolean mdmManagedAutoDeployed;
  /**
   * Stored as the reference the builder held. isResetAllowed and isUsePerAppPassword read Boolean
   * values out of it by key.
   */
  private final Map<String, Object> optionalAppInfo;
  private final boolean approvalRequired;
  private final String approvalMessage;
  private final boolean isPerDeviceActivationRequired;
  private final String versionHash;
  private final String packageFamilyName;
  private final boolean isThinappPackage;
  private final boolean isThinapp;
  private final boolean approvalRequiredForMdmApp;
  private final String appStateReason;
  private final String vpnAppId;

  /**
   * The checks run in this order, so builder is known to be non-null before its fields are read.
   * Any failed check throws IllegalArgumentException with its message, and no entitlement is
   * created. Only appId, type and subType are required; every other value may be left unset.
   */
  public UserEntitlement(Builder builder) {
    Preconditions.checkArgument(builder != null, "Builder cannot be null");
    Preconditions.checkArgument(builder.appId != null, "AppId can't be null");
    Preconditions.checkArgument(builder.type != null, "AppType can't be null");
    Preconditions.checkArgument(builder.subType != null, "AppSubType can't be null");

    appId = builder.appId;
    bundleId = builder.bundleId;
    // name, iconUrl, launchUrl and version turn null into an empty string, so these four getters
    // return non-null right after construction. bundleId, price, the message strings and the other
    // strings keep null when unset.
    name = builder.name == null ? "" : builder.name;
    type = builder.type;
    subType = builder.subType;
    iconUrl = builder.iconUrl == null ? "" : builder.iconUrl;
    useAirwatchBrowser = builder.useAirwatchBrowser;
    launchUrl = builder.launchUrl == null ? "" : builder.launchUrl;
    version = builder.version == null ? "" : builder.version;
    size = builder.size;
    price = builder.price;
    favoriteApp = builder.favoriteApp;
    favoriteAppOrder = builder.favoriteAppOrder;
    displayStatus = builder.displayStatus;
    optionalAppInfo = builder.optionalAppInfo;
    visible = builder.visible;
    mgmtRequired = builder.mgmtRequired;
    mdmManagedAutoDeployed = builder.mdmManagedAutoDeployed;
    // The reference is copied, not cloned. Two entitlements built from one Builder therefore share
    // one InstallInfo, and a status change on one shows on the other.
    installInfo = builder.installInfo;
    isPerDeviceActivationRequired = builder.isPerDeviceActivationRequired;
    approvalRequired = builder.approvalRequired;
    approvalMessage = builder.approvalMessage;
    versionHash = builder.versionHash;
    packageFamilyName = builder.packageFamilyName;
    isThinappPackage = builder.isThinappPackage;
    isThinapp = builder.isThinapp;
    vpnAppId = builder.vpnAppId;
    approvalRequiredForMdmApp = builder.approvalRequiredForMdmApp;
    appStateReason = builder.appStateReason;
  }

  /**
   * Gets the name
   *
   * @return name
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the icon url
   *
   * @return iconUrl
   */
  public String getIconUrl() {
    return iconUrl;
  }

  /**
   * Boxes a primitive field, so the returned Boolean is never null.
   */
  public Boolean isUseAirwatchBrowser() {
    return useAirwatchBrowser;
  }

  /**
   * Gets the launch url
   *
   * @return launchUrl
   */
  public String getLaunchUrl() {
    return launchUrl;
  }

  /**
   * Unlike the constructor, this does not turn null into an empty string, so passing null makes
   * getLaunchUrl return null.
   */
  public void setLaunchUrl(String launchUrl) {
    this.launchUrl = launchUrl;
  }

  /**
   * Gets the application id
   *
   * @return appId
   */
  public String getAppId() {
    return appId;
  }

  /**
   * Gets the bundle id
   *
   * @return if set the value given, otherwise null.
   */
  public String getBundleId() {
    return bundleId;
  }

  /**
   * Gets the app's install status. See {@link InstallStatus} for more information.
   *
   * @return installStatus
   */
  public InstallStatus getInstallStatus() {
    // Delegates to the InstallInfo object shared with the builder.
    return installInfo.getInstallStatus();
  }

  /**
   * Writes into the shared InstallInfo, so the builder that made this entitlement, and any other
   * entitlement built from it, see the new status too.
   */
  public void setInstallStatus(InstallStatus installStatus) {
    installInfo.setInstallStatus(installStatus);
  }

  /**
   * Is the app a favorite app?
   *
   * @return true if a favorite, otherwise false.
   */
  public boolean isFavoriteApp() {
    return favoriteApp;
  }

  public int getFavoriteAppOrder() {
    return favoriteAppOrder;
  }

  public void setFavoriteApp(boolean favoriteApp) {
    this.favoriteApp = favoriteApp;
  }

  public void setFavoriteAppOrder(int favoriteAppOrder) {
    this.favoriteAppOrder = favoriteAppOrder;
  }

  /**
   * Gets the app display status. See {@link com.vmware.endusercatalog.domain.AppDisplayStatus} for
   * more information.
   *
   * @return displayStatus
   */
  public AppDisplayStatus getDisplayStatus() {
    return displayStatus;
  }

  /**
   * Gets the {@link com.vmware.endusercatalog.domain.AppType AppType}
   *
   * @return appType
   */
  public AppType getType() {
    return type;
  }

  /**
   * Gets the {@link com.vmware.endusercatalog.domain.AppSubType AppSubType}
   *
   * @return appSubType
   */
  public AppSubType getSubType() {
    return subType;
  }

  /**
   * Gets the app's version
   *
   * @return appVersion
   */
  public String getVersion() {
    return version;
  }

  /**
   * Gets the app's size
   *
   * @return appSize
   */
  public long getSize() {
    return size;
  }

  public String getPrice() {
    return price;
  }

  public Map<String, Object> getOptionalAppInfo() {
    return optionalAppInfo;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * The install message comes from the same shared InstallInfo as the install status.
   */
  public String getInstallMessage() {
    return installInfo.getInstallMessage();
  }

  public void setInstallMessage(String installMessage) {
    installInfo.setInstallMessage(installMessage);
  }

  public boolean isMgmtRequired() {
    return mgmtRequired;
  }

  public boolean isMdmManagedAutoDeployed() {
    return mdmManagedAutoDeployed;
  }

  public String getVpnAppId() {
    return vpnAppId;
  }

  /**
   * Checks if is per device activation required.
   *
   * @return true, if is per device activation required
   */
  public boolean isPerDeviceActivationRequired() {
    return isPerDeviceActivationRequired;
  }

  public boolean isThinappPackageFromUserEntitlement() {
    return isThinappPackage;
  }

  public boolean isThinappFromUserEntitlement() {
    return isThinapp;
  }

  public boolean isApprovalRequired() {
    return approvalRequired;
  }

  public String getApprovalMessage() {
    return approvalMessage;
  }

  public boolean isApprovalRequiredForMdmApp() {
    return approvalRequiredForMdmApp;
  }

  public String getAppStateReason() {
    return appStateReason;
  }

  /**
   * Returns true only when the map exists, holds the key resetAllowed, and maps it to
   * Boolean.TRUE. A missing map, a missing key or false all give false. The value is cast to
   * Boolean, so a value of another type, such as the String "true", throws ClassCastException.
   */
  public boolean isResetAllowed() {
    Boolean val;
    if ((getOptionalAppInfo() != null)
        && ((val = (Boolean) getOptionalAppInfo().get("resetAllowed")) != null)
        && val) {
      return true;
    }

    return false;
  }

  /**
   * Same rule as isResetAllowed, using the key usePerAppPassword: a null map, an absent key or
   * false give false, and a non-Boolean value throws ClassCastException.
   */
  public boolean isUsePerAppPassword() {
    Boolean val;
    if ((getOptionalAppInfo() != null)
        && ((val = (Boolean) getOptionalAppInfo().get("usePerAppPassword")) != null)
        && val) {
      return true;
    }

    return false;
  }

  public String getPackageFamilyName() {
    return packageFamilyName;
  }

  public String getVersionHash() {
    return versionHash;
  }

  /**
   * The fields are package-private so the constructor can read them directly. Nothing is validated
   * here; build() is where missing required values fail.
   */
  public static class Builder {
    String name;
    String iconUrl;
    boolean useAirwatchBrowser;
    String launchUrl;
    String appId;
    String bundleId;
    AppType type;
    AppSubType subType;
    boolean favoriteApp;
    /**
     * An entitlement gets -1 when setFavoriteAppOrder is never called, while the other unset ints
     * and longs stay 0.
     */
    int favoriteAppOrder = -1;
    AppDisplayStatus displayStatus;
    String version;
    long size;
    String price;
    Map<String, Object> optionalAppInfo;
    boolean approvalRequired;
    String approvalMessage;
    boolean isPerDeviceActivationRequired;
    boolean visible;
    boolean mgmtRequired;
    boolean mdmManagedAutoDeployed;
    /**
     * Created once per Builder and passed by reference into every entitlement that this builder
     * builds.
     */
    InstallInfo installInfo = new InstallInfo();
    String versionHash;
    String packageFamilyName;
    boolean isThinappPackage;
    boolean isThinapp;
    String vpnAppId;
    boolean approvalRequiredForMdmApp;
    String appStateReason;

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setIconUrl(String iconUrl) {
      this.iconUrl = iconUrl;
      return this;
    }

    public Builder setLaunchUrl(String launchUrl) {
      this.launchUrl = launchUrl;
      return this;
    }

    public Builder setAppId(String appId) {
      this.appId = appId;
      return this;
    }

    public Builder setBundleId(String bundleId) {
      this.bundleId = bundleId;
      return this;
    }

    public Builder setType(AppType type) {
      this.type = type;
      return this;
    }

    public Builder setSubType(AppSubType subType) {
      this.subType = subType;
      return this;
    }

    public Builder setFavoriteApp(boolean favoriteApp) {
      this.favoriteApp = favoriteApp;
      return this;
    }

    public Builder setFavoriteAppOrder(int favoriteAppOrder) {
      this.favoriteAppOrder = favoriteAppOrder;
      return this;
    }

    public Builder setDisplayStatus(AppDisplayStatus displayStatus) {
      this.displayStatus = displayStatus;
      return this;
    }

    public Builder setVersion(String version) {
      this.version = version;
      return this;
    }

    public Builder setSize(long size) {
      this.size = size;
      return this;
    }

    public Builder setPrice(String price) {
      this.price = price;
      return this;
    }

    public Builder setOptionalAppInfo(Map<String, Object> optionalAppInfo) {
      this.optionalAppInfo = optionalAppInfo;
      return this;
    }

    public Builder setVisible(boolean visible) {
      this.visible = visible;
      return this;
    }

    public Builder setMgmtRequired(boolean mgmtRequired) {
      this.mgmtRequired = mgmtRequired;
      return this;
    }

    public Builder setMdmManagedAutoDeployed(boolean mdmManagedAutoDeployed) {
      this.mdmManagedAutoDeployed = mdmManagedAutoDeployed;
      return this;
    }

    public Builder setVpnAppId(String vpnAppId) {
      this.vpnAppId = vpnAppId;
      return this;
    }

    public Builder setUseAirwatchBrowser(boolean useAirwatchBrowser) {
      this.useAirwatchBrowser = useAirwatchBrowser;
      return this;
    }

    /**
     * Writes straight into the builder's InstallInfo rather than into a field, so the value
     * carries over to every entitlement this builder has built or will build.
     */
    public Builder setInstallStatus(InstallStatus installStatus) {
      installInfo.setInstallStatus(installStatus);
      return this;
    }

    public Builder setInstallMessage(String installMessage) {
      installInfo.setInstallMessage(installMessage);
      return this;
    }

    public Builder setPerDeviceActivationRequired(boolean perDeviceActivationRequired) {
      isPerDeviceActivationRequired = perDeviceActivationRequired;
      return this;
    }

    public Builder setApprovalRequired(boolean approvalRequired) {
      this.approvalRequired = approvalRequired;
      return this;
    }

    public Builder setApprovalMessage(String approvalMessage) {
      this.approvalMessage = approvalMessage;
      return this;
    }

    public Builder setVersionHash(String versionHash) {
      this.versionHash = versionHash;
      return this;
    }

    public Builder setPackageFamilyName(String packageFamilyName) {
      this.packageFamilyName = packageFamilyName;
      return this;
    }

    public Builder setThinappPackage(boolean thinappPackage) {
      isThinappPackage = thinappPackage;
      return this;
    }

    public Builder setThinapp(boolean thinapp) {
      isThinapp = thinapp;
      return this;
    }

    public Builder setApprovalRequiredForMdmApp(boolean approvalRequiredForMdmApp) {
      this.approvalRequiredForMdmApp = approvalRequiredForMdmApp;
      return this;
    }

    public Builder setAppStateReason(String appStateReason) {
      this.appStateReason = appStateReason;
      return this;
    }

    /**
     * Throws IllegalArgumentException if appId, type or subType was never set. Each call returns a
     * new entitlement, but all of them share this builder's InstallInfo and optionalAppInfo map.
     */
    public UserEntitlement build() {
      return new UserEntitlement(this);
    }
  }
}
