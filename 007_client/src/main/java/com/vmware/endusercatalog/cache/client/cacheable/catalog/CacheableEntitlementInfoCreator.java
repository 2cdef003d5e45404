/*
 * Turns one adapter app details wrapper into cacheable entitlement info made of three parts:
 * catalog metadata, per-user app state and optional data, each built by its own private helper.
 * The helpers read the wrapper's app ordering and app key, its additional info and its entitlement
 * details. The optional data reads the loosely typed optional-info map under fixed keys to build
 * ThinApp and View sections, and each section comes back null when it does not apply. Device
 * activation states are copied entry by entry into cacheable registration states, and the public
 * map overload can also be called on its own. The helpers share no state; each reads only from the
 * wrapper it is given.
 */
package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AdapterAppDetailsWrapper;
import com.vmware.endusercatalog.domain.AppAdditionalInfo;
import com.vmware.endusercatalog.domain.AppCategory;
import com.vmware.endusercatalog.domain.AppEntitlementDetails;
import com.vmware.endusercatalog.domain.AppOrdering;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceActivationState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This utility class is used to create CacheableEntitlementInfo from AdapterAppDetailsWrapper
 *
 */
public final class CacheableEntitlementInfoCreator {
  /**
   * Category name added to an app's categories when its additional info marks the app as
   * auto-deployed.
   */
  private static final String RECOMMENDED_APP_CATEGORY = "Recommended";

  /**
   * The private constructor means the class is used only through its static methods.
   */
  private CacheableEntitlementInfoCreator() {}

  /**
   * Creates CacheableEntitlementInfo from the provided AdapterAppDetailsWrapper
   *
   * @param adapterAppDetailsWrapper
   * @return CacheableEntitlementInfo
   */
  public static CacheableEntitlementInfo createCacheableEntitlement(
      AdapterAppDetailsWrapper adapterAppDetailsWrapper) {
    // Only the wrapper itself is checked, and a null wrapper fails with IllegalArgumentException.
    // Every helper then dereferences the app ordering, its app key, the user app details, the
    // additional info and the entitlement details with no null checks, so all of these must be
    // present or a NullPointerException follows.
    Preconditions.checkArgument(adapterAppDetailsWrapper != null, "Adapter app details cannot be null");
    // The adapter type is stored as the name of its enum constant.
    return new CacheableEntitlementInfo.Builder()
        .withAppMetadata(createCacheableAppMetadata(adapterAppDetailsWrapper))
        .withAppState(createCacheableAppState(adapterAppDetailsWrapper))
        .withAppOptionalData(
            createCacheableAppOptionalState(adapterAppDetailsWrapper)).withAdapterType(
            adapterAppDetailsWrapper.getAppOrdering().getAppKey().getAdapterType().name()).build();
  }


  /**
   * Creates a explicit map of String and CacheableThinAppDeviceRegistrationState for the provided
   * map of String and ThinappDeviceActivationState
   *
   * @param thinAppDeviceActivationStateMap
   */
  public static Map<String, CacheableThinAppDeviceRegistrationState> createCacheableThinAppDeviceRegistrationState(
      Map<String, ThinappDeviceActivationState> thinAppDeviceActivationStateMap) {

    // A fresh HashMap is returned even for null or empty input, so callers get an empty, mutable
    // map and never null.
    final Map<String, CacheableThinAppDeviceRegistrationState> cacheableThinAppDeviceRegistrationStateMap = new HashMap<>();

    if (thinAppDeviceActivationStateMap == null || thinAppDeviceActivationStateMap.isEmpty()) {
      return cacheableThinAppDeviceRegistrationStateMap;
    }

    // Keys are kept unchanged. Each value is fetched again by its key and its getters are called
    // directly, so a null value in the input map throws NullPointerException.
    thinAppDeviceActivationStateMap.keySet().stream().forEach(key -> {
      CacheableThinAppDeviceRegistrationState.Builder builder =
          new CacheableThinAppDeviceRegistrationState.Builder();
      ThinappDeviceActivationState thinappDeviceActivationState =
          thinAppDeviceActivationStateMap.get(key);
      builder.withActivationState(thinappDeviceActivationState.getActivationState()).withMessage(
          thinappDeviceActivationState.getMessage())
          .withRequestId(thinappDeviceActivationState.getRequestId()).withUserDeviceId(
          thinappDeviceActivationState.getUserDeviceId());
      cacheableThinAppDeviceRegistrationStateMap.put(key, builder.build());

    });
    return cacheableThinAppDeviceRegistrationStateMap;
  }

  /**
   * Identity and type come from the app ordering and its app key, and the other fields come from
   * additional info. The app type and sub type are stored by enum name.
   */
  private static CacheableAppMetadata createCacheableAppMetadata(
      AdapterAppDetailsWrapper adapterAppDetailsWrapper) {

    AppAdditionalInfo appAdditionalInfo =
        adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo();

    AppOrdering appOrdering = adapterAppDetailsWrapper.getAppOrdering();
    CacheableAppMetadata.Builder builder =
        new CacheableAppMetadata.Builder()
            .withCatalogId(appOrdering.getAppKey().getAdapterAppId())
            .withName(adapterAppDetailsWrapper.getAppOrdering().getAppName())
            .withDescription(appAdditionalInfo.getDescription())
            .withIconUrl(appAdditionalInfo.getIconUrl())
            .withUseAirwatchBrowser(appAdditionalInfo.isUseAirwatchBrowser())
            .withLaunchUrl(appAdditionalInfo.getLaunchUrl())
            .withType(appOrdering.getAppKey().getAppType().name())
            .withSubType(appOrdering.getAppKey().getAppSubType().name())
            .withPrice(appAdditionalInfo.getPrice()).withSize(appAdditionalInfo.getSize())
            .withVersion(appAdditionalInfo.getVersion())
            .withVersionHash(appAdditionalInfo.getVersionHash())
            .withPackageFamilyName(appAdditionalInfo.getPackageFamilyName())
            .withCreator(appAdditionalInfo.getCreator())
            .withApprovalRequiredForMdm(appAdditionalInfo.isApprovalRequiredForMdmApp())
            .withAppStateReason(appAdditionalInfo.getStatusMessageForMdmApp())
            .withBundleId(appAdditionalInfo.getBundleId());

    // Categories are passed to the builder one call at a time. For example, the categories Office
    // and Finance on an auto-deployed app give three withCategory calls, and the last one is
    // Recommended.
    final Set<AppCategory> appCategories =
        adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo()
            .getAppCategories();
    if (appCategories != null && !appCategories.isEmpty()) {
      appCategories.stream().forEach(category -> {
        builder.withCategory(category.getCategoryName());
      });
    }
    // Auto-deploy adds Recommended even when the app has no categories of its own.
    if (appAdditionalInfo.isAutoDeploy()) {
      builder.withCategory(RECOMMENDED_APP_CATEGORY);
    }
    return builder.build();
  }

  /**
   * Favorite, display and visibility values come from the entitlement details, install and
   * approval data from additional info, and the ThinApp flags from the wrapper itself.
   */
  private static CacheableAppState createCacheableAppState(
      AdapterAppDetailsWrapper adapterAppDetailsWrapper) {

    AppAdditionalInfo appAdditionalInfo =
        adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo();
    AppEntitlementDetails entitlementDetails =
        adapterAppDetailsWrapper.getUserAppDetailsWrapper().getEntitlementDetails();
    // Install status may be null and is then left unset. Display status is read with no check, so
    // it must be non-null.
    InstallStatus installStatus = entitlementDetails.getInstallStatus();
    CacheableAppState.Builder builder =
        new CacheableAppState.Builder()
            .withFavorite(entitlementDetails.isFavoriteApp())
            .withFavoriteOrder(entitlementDetails.getFavoriteAppOrder())
            .withDisplayStatus(entitlementDetails.getDisplayStatus().name())
            .withVisible(entitlementDetails.isVisible());

    if (installStatus != null) {
      builder.withInstallStatus(installStatus.name());
    }

    // This only sets the SaaS per-app password flag. The setters chained after it touch other
    // fields, so running it first does not change the result.
    populateSaasAppDetails(adapterAppDetailsWrapper, builder);

    return builder.withInstallMessage(appAdditionalInfo.getInstallMessage())
        .withMgmtRequired(appAdditionalInfo.isMgmtRequired())
        .withMdmManagedAutoDeployed(appAdditionalInfo.isMdmManagedAutoDeployed())
        .withPerDeviceActivationRequired(appAdditionalInfo.isPerDeviceActivationRequired())
        .withThinAppPackage(adapterAppDetailsWrapper.isThinAppPackage())
        .withThinApp(adapterAppDetailsWrapper.isThinApp())
        .withApprovalRequired(appAdditionalInfo.isApprovalRequired())
        .withApprovalMessage(appAdditionalInfo.getApprovalMessage())
        .withVpnAppId(appAdditionalInfo.getVpnAppId()).build();
  }

  /**
   * The ThinApp and View sections may be null when the optional info does not apply. Device
   * activations are at worst an empty map.
   */
  private static CacheableAppOptionalState createCacheableAppOptionalState(
      AdapterAppDetailsWrapper adapterAppDetailsWrapper) {
    CacheableAppOptionalState.Builder builder = new CacheableAppOptionalState.Builder();

    builder.withThinAppState(buildThinAppState(adapterAppDetailsWrapper));
    builder.withThinAppDeviceActivations(
        createCacheableThinAppDeviceRegistrationState(adapterAppDetailsWrapper));
    builder.withViewAppState(populateViewAppDetails(adapterAppDetailsWrapper));

    return builder.build();
  }

  /**
   * Returns null unless the optional-info map has entries and the wrapper is a ThinApp or a
   * ThinApp package.
   */
  private static CacheableThinAppState buildThinAppState(
      AdapterAppDetailsWrapper adapterAppDetailsWrapper) {
    Map<String, Object> additionalInfo =
        adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo()
            .getOptionalAppInfo();

    if (Objects.nonNull(additionalInfo) && !additionalInfo.isEmpty() && (
        adapterAppDetailsWrapper.isThinApp() || adapterAppDetailsWrapper.isThinAppPackage())) {
      CacheableThinAppState.Builder builder = new CacheableThinAppState.Builder();
      // The ThinApp check comes first, so when both flags are true the package fields are read and
      // thinAppIds is ignored. Values under these keys must be Strings or the cast throws
      // ClassCastException. A missing key leaves its field null.
      if (adapterAppDetailsWrapper.isThinApp()) {
        builder.withPackageName((String) additionalInfo.get("packageName"));
        builder.withPackageAppId((String) additionalInfo.get("packageAppId"));
        builder.withAppFileName((String) additionalInfo.get("appFileName"));
      } else {
        // A value under thinAppIds that is not a list gives null, and the builder's empty set then
        // stays as it is. A list such as a, a, b becomes the set a, b.
        List<String> thinAppIdList =
            convertObjectToStringList(additionalInfo.get("thinAppIds"));
        if (Objects.nonNull(thinAppIdList)) {
          builder.withThinAppIds(new HashSet<>(thinAppIdList));
        }
      }
      return builder.build();
    }
    return null;
  }

  /**
   * Returns null when the optional-info map is null or empty. Otherwise the builder's own build
   * returns null when none of the View fields has a usable value.
   */
  private static CacheableViewAppState populateViewAppDetails(
      AdapterAppDetailsWrapper adapterAppDetailsWrapper) {
    Map<String, Object> additionalInfo =
        adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo()
            .getOptionalAppInfo();

    if (additionalInfo != null && !additionalInfo.isEmpty()) {
      List<String> clientTypes =
          convertObjectToStringList(additionalInfo.get("clientTypes"));
      List<String> supportedProtocols =
          convertObjectToStringList(additionalInfo.get("supportedPoolProtocols"));
      // These are direct casts: a value of another type throws ClassCastException, and a missing
      // key gives null, which the builder setters ignore.
      String poolName = (String) additionalInfo.get("poolName");
      String defaultLaunchClient = (String) additionalInfo.get("defaultLaunchClient");
      Boolean resetAllowed = (Boolean) additionalInfo.get("resetAllowed");
      CacheableViewAppState.Builder builder = new CacheableViewAppState.Builder();
      if (clientTypes != null && !clientTypes.isEmpty()) {
        builder.withSupportedViewAppClients(clientTypes);
      }
      if (supportedProtocols != null && !supportedProtocols.isEmpty()) {
        builder.withSupportedViewProtocols(supportedProtocols);
      }

      builder.withViewAppPoolName(poolName);
      builder.withViewAppResetAllowed(resetAllowed);
      builder.withDefaultLaunchClient(defaultLaunchClient);

      return builder.build();
    }
    return null;
  }

  /**
   * The password flag is set only when the optional-info map has entries. A missing key passes
   * null to the builder.
   */
  private static void populateSaasAppDetails(
      AdapterAppDetailsWrapper adapterAppDetailsWrapper,
      CacheableAppState.Builder cacheableAppStateBuilder) {
    final Map<String, Object> additionalInfo =
        adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo()
            .getOptionalAppInfo();
    if (additionalInfo != null && !additionalInfo.isEmpty()) {
      cacheableAppStateBuilder.withSaasAppUsePerAppPassword(
          (Boolean) additionalInfo.get("usePerAppPassword"));
    }
  }

  /**
   * Reads the activation map from additional info and passes it to the public overload, so null or
   * empty input becomes an empty map.
   */
  private static Map<String, CacheableThinAppDeviceRegistrationState> createCacheableThinAppDeviceRegistrationState(
      AdapterAppDetailsWrapper adapterAppDetailsWrapper) {
    Map<String, ThinappDeviceActivationState> thinAppDeviceActivationStateMap =
        adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo()
            .getThinappDeviceActivations();
    return createCacheableThinAppDeviceRegistrationState(thinAppDeviceActivationStateMap);
  }

  /**
   * Anything that is not a List, including null, gives null. Otherwise the result is a new list
   * with each element cast to String, in the same order and with duplicates kept. The first
   * element that is not a String throws ClassCastException.
   */
  private static List<String> convertObjectToStringList(Object object) {
    if (!List.class.isInstance(object)) {
      return null;
    }
    List<?> list = List.class.cast(object);

    if (Objects.isNull(list)) {
      return null;
    }
    return list.stream().map(String.class::cast).collect(Collectors.toList());
  }
}
