/*
 * Holds one tenant's catalog display, launch and people-search settings as a mutable, serializable
 * bean whose getters and setters read and write private fields directly. Most flags start false.
 * useNonNPAPIForCitrixLaunch, hideCustomTab, bookmarkRecommendedApps and orgTelemetryOptOut start
 * true, so a new instance has those turned on. Per-platform launch-dialog flags and string-keyed
 * metadata live in two HashMaps, and their getters return the maps themselves, so changes a caller
 * makes through them change this object. SupportedNotificationType lists camelCase keys, which are
 * collected once into SUPPORTED_NOTIFICATION_TYPE_KEYS.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TenantCustomizations implements Serializable {
  /**
   * Fixed so that Java serialization checks against this value rather than one computed from the
   * class shape; changing it stops previously serialized instances from being read back.
   */
  private static final long serialVersionUID = 2736398253840210165L;

  /**
   * The codes 1, 2 and 4 are distinct powers of two, so they can be OR-ed into one int without
   * overlap, e.g. WINDOWS and MOBILE give 5.
   */
  public enum PlatformType {
    WINDOWS(1), MAC(2), MOBILE(4);
    private int type;

    PlatformType (int type) {
      this.type = type;
    }

    public int getType() {
      return this.type;
    }
  }

  public enum CustomTabPosition {
    LEFT,
    RIGHT
  }

  /**
   * Each constant carries a camelCase string key, which getNotificationType returns unchanged.
   */
  public enum SupportedNotificationType {
    ORG_USE_NONNPAPI_FOR_CITRIX_LAUNCH("orgUseNonNPAPIForCitrixLaunch"),
    ORG_SUPPRESS_LAUNCH_PREFERENCE_DIALOG("orgSuppressLaunchPreferenceDialog"),
    ORG_BOOKMARK_RECOMMENDED_APPS("orgBookmarkRecommendedApps"),
    ORG_HIDE_BOOKMARKS_TAB("orgHideBookmarksTab"),
    ORG_HIDE_CATALOG_TAB("orgHideCatalogTab"),
    ORG_ENABLE_PEOPLE_SEARCH("orgEnablePeopleSearch"),
    ORG_HIDE_PEOPLE_TAB("orgHidePeopleTab"),
    ORG_HIDE_SUPPORT_TAB("orgHideSupportTab"),
    ORG_CUSTOM_TAB_URL("orgCustomTabUrl"),
    ORG_CUSTOM_TAB_LABEL("orgCustomTabLabel"),
    ORG_CUSTOM_TAB_POSITION_LEFT("orgCustomTabPositionLeft"),
    ORG_ENFORCE_TOU_REQUIREMENT("orgEnforceTermsOfUseRequirement"),
    ORG_TELEMETRY_OPT_OUT("orgTelemetryOptOut"),
    ORG_OKTA_API_PARAMS("orgOktaAPIParameters");

    private String notificationType;

    SupportedNotificationType(String notificationType) {
      this.notificationType = notificationType;
    }

    public String getNotificationType() {
      return this.notificationType;
    }
  }

  /**
   * Built once at class initialisation from every constant's key, so it holds exactly one string
   * per enum value, e.g. "orgHideCatalogTab". It is wrapped unmodifiable so callers cannot add
   * keys, and its iteration order is unspecified.
   */
  public static final Set<String> SUPPORTED_NOTIFICATION_TYPE_KEYS = Collections.unmodifiableSet(Stream.of(
    SupportedNotificationType.values())
    .map(SupportedNotificationType::getNotificationType)
    .collect(Collectors.toSet()));

  /**
   * Holds only the platforms that have been explicitly added; isSuppressLaunchDialog reads any
   * platform that is missing here as false.
   */
  private final Map<PlatformType, Boolean> suppressLaunchDialog = new HashMap<>();
  private boolean useNonNPAPIForCitrixLaunch = true;
  private boolean termsOfUseApplicable;
  private boolean hideCatalogTab;
  private boolean hideBookmarksTab;
  private boolean hideSupportTab;
  private boolean notificationsEnabled;
  private boolean hidePeopleTab;
  private boolean peopleSearchEnabled;
  private String customTabUrl;
  private String customTabLabel;
  private CustomTabPosition customTabPosition;
  private boolean hideCustomTab = true;
  private boolean bookmarkRecommendedApps = true;
  private boolean hideRemoveBookmarkLink;
  private boolean nativenavEnabled;
  private boolean orgTelemetryOptOut = true;
  private String oktaCloudUrl;
  private String oktaApiKey;
  private String oktaUserSearchParam;
  /**
   * Metadata entries keyed by an arbitrary string; a key with no entry reads as null.
   */
  private final Map<String, TenantCustomizationMetadata> tenantCustomizationMetadataMap = new HashMap<>();

  @JsonIgnore
  public boolean isHideRemoveBookmarkLink() {
    return hideRemoveBookmarkLink;
  }

  public void setHideRemoveBookmarkLink(boolean hideRemoveBookmarkLink) {
    this.hideRemoveBookmarkLink = hideRemoveBookmarkLink;
  }

  /**
   * A second call for the same platform overwrites the earlier value. The boolean is autoboxed, so
   * no null value is ever stored.
   */
  public void addSuppressLaunchDialogForPlatform(PlatformType platformType, boolean suppressWindow) {
      suppressLaunchDialog.put(platformType, suppressWindow);
  }

  /**
   * Falls back to false for platforms never added. For example, after adding MAC as true, WINDOWS
   * still reads false.
   */
  public boolean isSuppressLaunchDialog(PlatformType platformType) {
      return suppressLaunchDialog.getOrDefault(platformType, Boolean.FALSE);
  }

  /**
   * Returns the backing map itself, so puts or removes made by the caller change this object's
   * state.
   */
  public Map<PlatformType, Boolean> getSuppressLaunchDialog() {
    return suppressLaunchDialog;
  }

  public boolean isUseNonNPAPIForCitrixLaunch() {
    return useNonNPAPIForCitrixLaunch;
  }

  public boolean isTermsOfUseApplicable() {
      return termsOfUseApplicable;
  }

  public void setUseNonNPAPIForCitrixLaunch(boolean useNonNPAPIForCitrixLaunch) {
    this.useNonNPAPIForCitrixLaunch = useNonNPAPIForCitrixLaunch;
  }

  public void setTermsOfUseApplicable(boolean termsOfUseApplicable) {
      this.termsOfUseApplicable = termsOfUseApplicable;
  }

  public boolean isHideCatalogTab() {
    return hideCatalogTab;
  }

  public void setHideCatalogTab(boolean hideCatalogTab) {
    this.hideCatalogTab = hideCatalogTab;
  }

  public boolean isHideBookmarksTab() {
    return hideBookmarksTab;
  }

  public void setHideBookmarksTab(boolean hideBookmarksTab) {
    this.hideBookmarksTab = hideBookmarksTab;
  }

  public boolean isHideSupportTab() {
    return hideSupportTab;
  }

  public void setHideSupportTab(boolean hideSupportTab) {
    this.hideSupportTab = hideSupportTab;
  }

  public boolean isNotificationsEnabled() {
    return notificationsEnabled;
  }

  public void setNotificationsEnabled(boolean notificationsEnabled) {
    this.notificationsEnabled = notificationsEnabled;
  }

  public boolean isHidePeopleTab() {
      return hidePeopleTab;
  }

  public void setHidePeopleTab(boolean hidePeopleTab) {
      this.hidePeopleTab = hidePeopleTab;
  }

  public boolean isPeopleSearchEnabled() {
      return peopleSearchEnabled;
  }

  public void setPeopleSearchEnabled(boolean peopleSearchEnabled) {
      this.peopleSearchEnabled = peopleSearchEnabled;
  }

  public String getCustomTabUrl() {
    return customTabUrl;
  }

  public void setCustomTabUrl(String customTabUrl) {
    this.customTabUrl = customTabUrl;
  }

  public String getCustomTabLabel() {
    return customTabLabel;
  }

  public void setCustomTabLabel(String customTabLabel) {
    this.customTabLabel = customTabLabel;
  }

  public CustomTabPosition getCustomTabPosition() {
    return customTabPosition;
  }

  public void setCustomTabPosition(CustomTabPosition customTabPosition) {
    this.customTabPosition = customTabPosition;
  }

  public boolean isBookmarkRecommendedApps() {
    return bookmarkRecommendedApps;
  }

  public void setBookmarkRecommendedApps(boolean bookmarkRecommendedApps) {
      this.bookmarkRecommendedApps = bookmarkRecommendedApps;
  }

  public boolean isNativenavEnabled() {
      return nativenavEnabled;
  }

  public void setNativenavEnabled(boolean nativenavEnabled) {
      this.nativenavEnabled = nativenavEnabled;
  }

  public void setHideCustomTab(boolean hideCustomTab) {
      this.hideCustomTab = hideCustomTab;
  }

  /**
   * True until it is set otherwise, because the field is initialised to true.
   */
  public boolean isHideCustomTab() {
      return this.hideCustomTab;
  }

  public boolean isOrgTelemetryOptOut() {
      return orgTelemetryOptOut;
  }

  public void setOrgTelemetryOptOut(boolean orgTelemetryOptOut) {
      this.orgTelemetryOptOut = orgTelemetryOptOut;
  }

  public String getOktaCloudUrl() {
      return oktaCloudUrl;
  }

  public void setOktaCloudUrl(String oktaCloudUrl) {
      this.oktaCloudUrl = oktaCloudUrl;
  }

  public String getOktaApiKey() {
      return oktaApiKey;
  }

  public void setOktaApiKey(String oktaApiKey) {
      this.oktaApiKey = oktaApiKey;
  }

  public String getOktaUserSearchParam() {
    return oktaUserSearchParam;
  }

  public void setOktaUserSearchParam(String oktaUserSearchParam) {
      this.oktaUserSearchParam = oktaUserSearchParam;
  }

  /**
   * Returns the live backing map rather than a copy.
   */
  public Map<String, TenantCustomizationMetadata> getTenantCustomizationMetadataMap() {
      return tenantCustomizationMetadataMap;
  }

  /**
   * Returns null when the key has no entry.
   */
  public TenantCustomizationMetadata getTenantCustomizationMetadata(String key) {
      return tenantCustomizationMetadataMap.get(key);
  }

  /**
   * Replaces any existing entry stored under the same key.
   */
  public void putTenantCustomizationMetadata(String key, TenantCustomizationMetadata tenantCustomizationMetadata) {
      tenantCustomizationMetadataMap.put(key, tenantCustomizationMetadata);
  }

  /**
   * Does nothing if the key is absent.
   */
  public void removeTenantCustomizationMetadata(String key) {
      tenantCustomizationMetadataMap.remove(key);
  }
}
