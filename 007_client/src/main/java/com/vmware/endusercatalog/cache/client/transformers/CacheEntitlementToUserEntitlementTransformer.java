/*
 * Builds a domain UserEntitlement from a cached entitlement entry by copying fields from its
 * metadata and app state into a builder. An AppKey is built from the adapter type, catalog id,
 * type and subtype, and is used only to supply the app id. Type-specific extras go into a
 * string-keyed optional map: view pool fields when a view state is present, a package name for
 * thin apps, and the per-app password flag for every entitlement. The class holds no state and
 * cannot be instantiated.
 */
package com.vmware.endusercatalog.cache.client.transformers;

import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableAppMetadata;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableAppOptionalState;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableAppState;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableEntitlementInfo;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableViewAppState;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.UserEntitlement;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Transformer that converts {@link CacheableEntitlementInfo} to {@link UserEntitlement}.
 */
public final class CacheEntitlementToUserEntitlementTransformer {

    private CacheEntitlementToUserEntitlementTransformer() {
        // Preventing Object creation
    }

    /**
     * Convert {@link CacheableEntitlementInfo} to {@link UserEntitlement} object.
     *
     * @param cacheableEntitlementInfo {@link CacheableEntitlementInfo} cacheable entitlement info object.
     * @return {@link UserEntitlement} User Entitlement object
     */
    public static UserEntitlement createUserEntitlement(
            final CacheableEntitlementInfo cacheableEntitlementInfo) {

        // Metadata and app state are dereferenced without null checks, so a cached entry that
        // lacks either one fails with NullPointerException.
        CacheableAppMetadata metadata = cacheableEntitlementInfo.getAppMetadata();

        // App state supplies the display, install, favorite, approval and thin-app fields; its
        // install status string goes through InstallStatus.valueOf, where null maps to null and a
        // name with no matching constant throws IllegalArgumentException.
        CacheableAppState appState = cacheableEntitlementInfo.getAppState();

        // The builder takes its app id from this key rather than reading it from the metadata
        // directly.
        AppKey appKey = new AppKey(cacheableEntitlementInfo.getAdapterType(), metadata.getCatalogId(),
                metadata.getType(), metadata.getSubType());

        // Populate optional info.
        Map<String, Object> optionalInfo = new HashMap<>();

        //Add view-specific optional state data to map.
        populateViewAppState(optionalInfo, cacheableEntitlementInfo);

        // Add thin app specific state data to map.
        populateThinAppState(optionalInfo, cacheableEntitlementInfo);

        // Add saas app specific state data to map.
        optionalInfo.put("usePerAppPassword", appState.isSaasAppUsePerAppPassword());

        // Assemble the user entitlement.
        return new UserEntitlement.Builder()
                .setAppId(appKey.getAppId())
                .setBundleId(metadata.getBundleId())
                .setName(metadata.getName())
                .setType(metadata.getType())
                .setSubType(metadata.getSubType())
                .setIconUrl(metadata.getIconUrl())
                .setLaunchUrl(metadata.getLaunchUrl())
                .setVersion(metadata.getVersion())
                .setSize(metadata.getSize())
                .setPrice(metadata.getPrice())
                .setDisplayStatus(appState.getDisplayStatus())
                .setInstallStatus(appState.getInstallStatus() == null ? null : InstallStatus.valueOf(appState.getInstallStatus()))
                .setInstallMessage(appState.getInstallMessage())
                .setFavoriteApp(appState.isFavorite())
                .setFavoriteAppOrder(appState.getFavoriteOrder())
                .setVisible(appState.isVisible())
                .setMgmtRequired(appState.isMgmtRequired())
                .setMdmManagedAutoDeployed(appState.isMdmManagedAutoDeployed())
                .setVpnAppId(appState.getVpnAppId())
                .setApprovalRequired(appState.isApprovalRequired())
                .setApprovalMessage(appState.getApprovalMessage())
                .setPerDeviceActivationRequired(appState.isPerDeviceActivationRequired())
                .setThinappPackage(appState.isThinAppPackage())
                .setThinapp(appState.isThinApp())
                .setOptionalAppInfo(optionalInfo)
                .setUseAirwatchBrowser(metadata.isUseAirwatchBrowser())
                .setVersionHash(metadata.getVersionHash())
                .setPackageFamilyName(metadata.getPackageFamilyName())
                .setApprovalRequiredForMdmApp(metadata.isApprovalRequiredMdmApp())
                .setAppStateReason(metadata.getAppStateReason())
                .build();
    }

    /**
     * Populates view-specific info within the optional map for easy access, when a
     * {@link CacheableViewAppState} is present.
     */
    private static void populateViewAppState(Map<String, Object> optionalInfo,
                                             CacheableEntitlementInfo cacheableEntitlementInfo) {
        CacheableAppOptionalState cacheableAppOptionalState = cacheableEntitlementInfo.getOptionalState();

        // An entry without optional state adds no view keys, so the map holds only what the later
        // steps add.
        if (Objects.isNull(cacheableAppOptionalState)) {
            return;
        }

        // The five view keys are added together or not at all; when the view state Optional is
        // empty, none of clientTypes, supportedPoolProtocols, resetAllowed, poolName or
        // defaultLaunchClient appear.
        cacheableAppOptionalState.getCacheableViewAppState().ifPresent(cacheableViewAppState -> {
            optionalInfo.put("clientTypes", cacheableViewAppState.getSupportedViewAppClients());
            optionalInfo.put("supportedPoolProtocols", cacheableViewAppState.getSupportedViewProtocols());
            optionalInfo.put("resetAllowed", cacheableViewAppState.isViewAppResetAllowed());
            // HashMap accepts null values, so a missing pool name still creates the poolName key,
            // holding null.
            optionalInfo.put("poolName", cacheableViewAppState.getViewAppPoolName());
            optionalInfo.put("defaultLaunchClient", cacheableViewAppState.getDefaultLaunchClient());
        });
    }

    /**
     * Populates thin-app info within the optional map for easy access.
     */
    private static void populateThinAppState(Map<String, Object> optionalInfo,
                                             CacheableEntitlementInfo cacheableEntitlementInfo) {
        // Both conditions must hold: a thin app with no optional state, or optional state on an
        // app that is not a thin app, adds no packageName key.
        if (cacheableEntitlementInfo.getAppState().isThinApp()
                && Objects.nonNull(cacheableEntitlementInfo.getOptionalState())) {
            // packageName is set only when the cached thin-app state Optional is present.
            cacheableEntitlementInfo.getOptionalState().getCachedThinAppState()
                    .ifPresent(thinAppState -> optionalInfo.put("packageName", thinAppState.getPackageName()));
        }
    }
}
