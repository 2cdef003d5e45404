/*
 * Bundles what is returned for one user's catalog load: the entitlements, categories, bookmarked
 * entries, load-status flags, launch preferences, auth error, device info and a cache version
 * string. Every field is set once by the constructor and read back through a getter. Each getNumOf
 * method streams the entitlements list through one private predicate and counts the matches,
 * returning 0 when the list is null. The predicates look only at an entry's type, subtype or
 * favorite flag.
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.domain.devices.DeviceInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class UserEntitlementsWrapper implements Serializable {

  private static final long serialVersionUID = 6536672339293416756L;
  private final String entitlementCacheVersion;
  private final List<UserEntitlement> entitlements;
  private final List<EntitlementsCatalogCategory> catalogCategories;
  private final List<UserEntitlement> bookmarkedEntitlements;
  private final boolean areAllEntitlementsLoaded;
  private final boolean areAllProfilesLoaded;
  private final boolean isUserIdMismatch;
  private final TenantCustomizations launchPreferences;
  private final AuthErrorType authErrorType;
  private final DeviceInfo deviceInfo;
  private final boolean isBookmarkOrderSet;
  private final boolean loadFromDbFailed;

  /**
   * The parameter order differs from the field order. launchPreferences sits between
   * areAllProfilesLoaded and isUserIdMismatch, and entitlementCacheVersion comes near the end, so
   * adjacent boolean arguments are easy to swap. Lists are stored as given, not copied.
   */
  public UserEntitlementsWrapper(
      List<UserEntitlement> entitlements,
      List<EntitlementsCatalogCategory> catalogCategories,
      List<UserEntitlement> bookmarkedEntitlements,
      boolean areAllEntitlementsLoaded,
      boolean areAllProfilesLoaded,
      TenantCustomizations launchPreferences,
      boolean isUserIdMismatch,
      AuthErrorType authErrorType,
      DeviceInfo deviceInfo,
      String entitlementCacheVersion,
      boolean isBookmarkOrderSet,
      boolean loadFromDbFailed) {
    this.entitlementCacheVersion = entitlementCacheVersion;
    this.entitlements = entitlements;
    this.catalogCategories = catalogCategories;
    this.bookmarkedEntitlements = bookmarkedEntitlements;
    this.areAllEntitlementsLoaded = areAllEntitlementsLoaded;
    this.areAllProfilesLoaded = areAllProfilesLoaded;
    this.isUserIdMismatch = isUserIdMismatch;
    this.launchPreferences = launchPreferences;
    this.authErrorType = authErrorType;
    this.deviceInfo = deviceInfo;
    this.isBookmarkOrderSet = isBookmarkOrderSet;
    this.loadFromDbFailed = loadFromDbFailed;
  }

  /**
   * Get cache version string
   *
   * @return cache version string
   */
  public String getEntitlementCacheVersion() {
    return entitlementCacheVersion;
  }

  /**
   * Gets the entitlements
   *
   * @return entitlements
   */
  public List<UserEntitlement> getEntitlements() {
    return entitlements;
  }

  /**
   * Gets the catalog categories and their associated entitlements
   *
   * @return catalogCategories
   */
  public List<EntitlementsCatalogCategory> getCatalogCategories() {
    return catalogCategories;
  }

  /**
   * Gets the bookmarked entitlements
   *
   * @return favoritedEntitlements
   */
  public List<UserEntitlement> getFavoritedEntitlements() {
    // Returns the separate bookmarkedEntitlements list, which getNumOfBookmarkedEntitlements does
    // not count.
    return bookmarkedEntitlements;
  }

  public boolean areAllEntitlementsLoaded() {
    return areAllEntitlementsLoaded;
  }

  public boolean areAllProfilesLoaded() {
    return areAllProfilesLoaded;
  }

  public boolean isUserIdMismatch() {
    return isUserIdMismatch;
  }

  public TenantCustomizations getLaunchPreferences() {
    return launchPreferences;
  }

  public AuthErrorType getAuthErrorType() {
    return authErrorType;
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public boolean isBookmarkOrderSet() {
    return isBookmarkOrderSet;
  }

  public boolean isLoadFromDbFailed() {
    return loadFromDbFailed;
  }

  /**
   * Example: entitlements holding a WEB app, a NATIVE app with subtype THINAPP and a NATIVE app
   * with subtype APPV give 1 here, 0 from getNumOfNativeApps and 1 from getNumOfThinApps.
   */
  public long getNumOfWebApps() {
    if (Objects.nonNull(this.entitlements)) {
      return this.entitlements.stream().filter(this::isWebApp).count();
    } else {
      return 0;
    }
  }

  public long getNumOfNativeApps() {
    if (Objects.nonNull(this.entitlements)) {
      return this.entitlements.stream().filter(this::isMdmNativeApp).count();
    } else {
      return 0;
    }
  }

  public long getNumOfViewResources() {
    if (Objects.nonNull(this.entitlements)) {
      return this.entitlements.stream().filter(this::isViewResource).count();
    } else {
      return 0;
    }
  }

  public long getNumOfDaaSResources() {
    if (Objects.nonNull(this.entitlements)) {
      return this.entitlements.stream().filter(this::isDaaSResource).count();
    } else {
      return 0;
    }
  }

  public long getNumOfCitrixResources() {
    if (this.entitlements != null) {
      return this.entitlements.stream().filter(this::isCitrixResource).count();
    } else {
      return 0;
    }
  }

  public long getNumOfThinApps() {
    if (Objects.nonNull(this.entitlements)) {
      return this.entitlements.stream().filter(this::isThinapp).count();
    } else {
      return 0;
    }
  }

  public long getNumOfPVApps() {
    if (Objects.nonNull(this.entitlements)) {
      return this.entitlements.stream().filter(this::isPasswordVaultApp).count();
    } else {
      return 0;
    }
  }

  public long getNumOfNonPVAnyApps() {
    if (Objects.nonNull(this.entitlements)) {
      return this.entitlements.stream().filter(this::isNonPVAnyApp).count();
    } else {
      return 0;
    }
  }

  /**
   * Counts entries in entitlements whose favorite flag is set, rather than taking the size of the
   * bookmarked list, so the two numbers differ whenever the lists disagree.
   */
  public long getNumOfBookmarkedEntitlements() {
    if (Objects.nonNull(this.entitlements)) {
      return this.entitlements.stream().filter(this::isBookmarked).count();
    } else {
      return 0;
    }
  }

  private boolean isWebApp(UserEntitlement entitlement) {
    return AppType.WEB == entitlement.getType();
  }

  /**
   * Native apps with subtype THINAPP or APPV are excluded, so a native ThinApp counts in
   * getNumOfThinApps but not here.
   */
  private boolean isMdmNativeApp(UserEntitlement entitlement) {
    return (AppType.NATIVE == entitlement.getType())
        && (AppSubType.THINAPP != entitlement.getSubType())
        && (AppSubType.APPV != entitlement.getSubType());
  }

  /**
   * Matches on subtype alone, whatever the AppType. The DaaS and Citrix predicates below follow
   * the same rule.
   */
  private boolean isViewResource(UserEntitlement entitlement) {
    return (AppSubType.VIEWAPP == entitlement.getSubType())
        || (AppSubType.VIEWPOOL == entitlement.getSubType());
  }

  private boolean isDaaSResource(UserEntitlement entitlement) {
    return (AppSubType.DESKTONEDESKTOP == entitlement.getSubType())
        || (AppSubType.DESKTONEAPPLICATION == entitlement.getSubType());
  }

  private boolean isCitrixResource(UserEntitlement entitlement) {
    return (AppSubType.XENAPP == entitlement.getSubType())
        || (AppSubType.XENAPPDELIVERYGROUP == entitlement.getSubType());
  }

  /**
   * Matches on subtype alone, so a ThinApp of any AppType is counted.
   */
  private boolean isThinapp(UserEntitlement entitlement) {
    return (AppSubType.THINAPP == entitlement.getSubType());
  }

  /**
   * Together with isNonPVAnyApp this splits every ANYAPP entry into one of two groups, so
   * getNumOfPVApps plus getNumOfNonPVAnyApps equals the number of ANYAPP entitlements.
   */
  private boolean isPasswordVaultApp(UserEntitlement entitlement) {
    return (AppType.ANYAPP == entitlement.getType())
        && (AppSubType.PASSWORDVAULT == entitlement.getSubType());
  }

  private boolean isNonPVAnyApp(UserEntitlement entitlement) {
    return (AppType.ANYAPP == entitlement.getType())
        && (AppSubType.PASSWORDVAULT != entitlement.getSubType());
  }

  private boolean isBookmarked(UserEntitlement entitlement) {
    return entitlement.isFavoriteApp();
  }
}
