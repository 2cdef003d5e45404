/*
 * Serves a user's app entitlements from a shared cache keyed by the user's cache id, and on a miss
 * rebuilds them from the MDM, Workspace and Okta adapters plus the catalog repository.
 * getCachedEntitlements reads the cache first, then takes the per-user cache lock and re-checks
 * before loading, so concurrent misses for one user rebuild the data once. A rebuild fetches the
 * three adapter sources in parallel and merges them. It then auto-activates and bookmarks
 * recommended Workspace apps, places re-entitled bookmarks in the user's ordering and marks each
 * app with its stored preference. The result is cached for cacheMaxAgeSeconds unless a repository
 * step failed. Store and remove calls take the same per-user lock around their single cache write.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.InstallationException;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.service.EntitlementsCacheService;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableEntitlementInfoCreator;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.UserEntitlementsCacheData;
import com.vmware.endusercatalog.domain.AdapterAppDetailsListWrapper;
import com.vmware.endusercatalog.domain.AdapterAppDetailsWrapper;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppAdditionalInfo;
import com.vmware.endusercatalog.domain.AppCategory;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppEntitlementDetails;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppPreference;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.domain.InstallAppDetails;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.UserAppDetailsWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.repositories.AppPreferences;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.DatabaseException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

/**
 * This class has methods to get, store and remove user entitlements
 * in the cache.
 */
@Service
public class EntitlementsCacheServiceImpl implements EntitlementsCacheService {

    /**
     * Class logger; every message carries the cache user id so that concurrent rebuilds for
     * different users can be told apart.
     */
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(EntitlementsCacheServiceImpl.class);

    /**
     * Shared fallback preference used by markAppPreferences for apps the user has no stored
     * preference for; this class only reads it.
     */
    private static final AppPreference DEFAULT_APP_PREFERENCE = new AppPreference();
    /**
     * Category name that marks an app as recommended; canBeAutoBookmarked compares it through an
     * AppCategory built from this name.
     */
    private static final String RECOMMENDED_CATEGORY_NAME = "Recommended";
    /**
     * Placeholder name inside OKTA_APP_LAUNCH_URL_TEMPLATE that wrapOktaLaunchUrlWithIDMUrl fills
     * with the app's Okta launch URL.
     */
    private static final String OKTA_LAUNCH_URL_PARAM_NAME = "oktaLaunchUrl";
    /**
     * Relative launch path appended to the Workspace base URL; the Okta URL goes in as the
     * targetUrl query value.
     */
    private static final String OKTA_APP_LAUNCH_URL_TEMPLATE = "/SAAS/API/1.0/GET/apps/launch/thirdPartyAppLaunch?appType=OKTA&targetUrl={oktaLaunchUrl}";
    /**
     * Passed as the thin-app flag when bookmarkApp favorites the thin apps listed by an activated
     * package, because those ids always refer to thin apps.
     */
    private static final boolean IS_THINAPP = true;

    /**
     * Lifetime of an entry written after a rebuild, in seconds; it sets both the stored expiry
     * time and the cache TTL. It defaults to 900, so an entry built now expires 15 minutes later.
     */
    @Value("${euc.entitlement.cache.maxAge:900}")
    private int cacheMaxAgeSeconds;

    /**
     * Adapter used for Workspace entitlements, tenant customizations and auto-activation of
     * recommended apps.
     */
    @Autowired
    @Qualifier("workspaceAdapter")
    private ResourceAdapter workspaceAdapter;

    /**
     * Adapter used for device-based entitlements; getMdmEntitlements only calls it when the
     * context has a device id and device type.
     */
    @Autowired
    @Qualifier("mdmAdapter")
    private ResourceAdapter mdmAdapter;

    /**
     * Adapter used for Okta entitlements; it is only called when the tenant has the
     * OKTA_INTEGRATION toggle on.
     */
    @Autowired
    @Qualifier("oktaAdapter")
    private ResourceAdapter oktaAdapter;

    /**
     * Source and sink for the user's app preferences (bookmarks, orders, launched flags) and for
     * recording favorites.
     */
    @Autowired
    private CatalogRepository catalogRepository;

    /**
     * Shared cache holding entries in the USER_ENTITLEMENTS bucket, keyed by cache user id; it
     * also provides the per-user lock that serializes writers.
     */
    @Autowired
    private CacheEngineClient cacheEngineClient;

    /**
     * Consulted per tenant for the Okta integration toggle; other toggles are read from the user
     * context.
     */
    @Autowired
    private TogglesService togglesService;

    /**
     * Both arguments are checked first, so a null fails with IllegalArgumentException before the
     * cache is touched.
     */
    @Override
    public UserEntitlementsCacheData getCachedEntitlements(
            UserContext userContext,
            TenantAdapters tenantAdapters) {
        validateUserContext(userContext);
        validateTenantAdapters(tenantAdapters);

        // Key for every cache read, write and lock for this user.
        final String cacheUserId = userContext.getCacheUserId();

        // Check for cached data
        final EucCacheable eucCacheable = cacheEngineClient.getData(CacheBucketType.USER_ENTITLEMENTS, cacheUserId)
                                                           .filter(this::isCacheValid)
                                                           .orElse(null);

        // Fast path: a cached entry that passes isCacheValid is returned without locking.
        if (Objects.nonNull(eucCacheable)) {
            LOGGER.debug("Cache data exist for user {}", cacheUserId);
            return buildUserEntitlementCacheData(eucCacheable);
        }

        // On a miss the lock is taken and the loader re-reads the cache. A caller that waited
        // behind another rebuild therefore gets that result instead of loading again. The finally
        // block releases the lock even when the load throws.
        try {
            // To ensure that only a single thread loads into the cache for an user
            cacheEngineClient.lock(CacheBucketType.USER_ENTITLEMENTS, cacheUserId); 
            return loadEntitlementDataFromRepositoryAndStoreInCache(userContext, tenantAdapters);
        } finally {
            cacheEngineClient.unlock(CacheBucketType.USER_ENTITLEMENTS, cacheUserId);    
        }
    }

    /**
     * Writes caller-supplied data under the user's lock. The entry keeps the data's own expiry
     * time, while the TTL is derived from the time left until that expiry.
     */
    @Override
    public void storeEntitlementsInCache(
            UserContext userContext,
            UserEntitlementsCacheData userEntitlementsCacheData) {
        validateUserContext(userContext);
        Preconditions.checkArgument(userEntitlementsCacheData != null, "UserEntitlementsCacheData can't be null");

        // Remaining lifetime, for example an expiry 90,500 ms ahead becomes a TTL of 90 seconds
        // after integer division. An expiry already past, or exactly now, gets a fixed 60-second
        // TTL instead of a zero or negative one.
        final long expiryTime = userEntitlementsCacheData.getCacheExpiryTime();
        long remainingTimeMills = expiryTime - Instant.now().toEpochMilli();
        if (remainingTimeMills <= 0L) {
            remainingTimeMills = 60 * 1000;
        }

        // The entry records the original expiry time even when the TTL was forced to 60 seconds. A
        // later read still judges freshness by that recorded time through isCacheValid.
        final EucCacheable eucCacheable = new EucCacheValue.Builder().withCacheableData(userEntitlementsCacheData)
                                                                     .withCacheExpiryTime(userEntitlementsCacheData.getCacheExpiryTime())
                                                                     .build();
        final String cacheUserId = userContext.getCacheUserId();
        try {
            cacheEngineClient.lock(CacheBucketType.USER_ENTITLEMENTS, cacheUserId);
            // The TTL passed here is in whole seconds.
            cacheEngineClient.putData(CacheBucketType.USER_ENTITLEMENTS, cacheUserId, eucCacheable,
                    (int) (remainingTimeMills / 1000L));
        } finally {
            cacheEngineClient.unlock(CacheBucketType.USER_ENTITLEMENTS, cacheUserId);    
        }
    }

    /**
     * Null context is rejected before its cache id is read; the removal itself is delegated to the
     * id overload.
     */
    @Override
    public void removeCachedEntitlements(final UserContext userContext) {
        validateUserContext(userContext);

        removeCachedEntitlements(userContext.getCacheUserId());
    }

    /**
     * Removes the user's entry under the same lock used by loads and stores, so a removal cannot
     * interleave with a rebuild's write for the same user.
     */
    @Override
    public void removeCachedEntitlements(final String cacheUserId) {
        try {
            cacheEngineClient.lock(CacheBucketType.USER_ENTITLEMENTS, cacheUserId);
            cacheEngineClient.removeData(CacheBucketType.USER_ENTITLEMENTS, cacheUserId);
        } finally {
            cacheEngineClient.unlock(CacheBucketType.USER_ENTITLEMENTS, cacheUserId);    
        }
    }

    /**
     * Used as the filter on every cache read. An entry with under a minute left counts as a miss,
     * so callers never get data about to expire. Such a miss triggers a rebuild.
     */
    private boolean isCacheValid(final EucCacheable eucCacheable) {
        // Entries that expire within a minute are treated as invalid
        return !eucCacheable.isCacheExpiryWithinAMinute();
    }

    /**
     * Must run while the caller holds the user's lock. It re-checks the cache, then builds the
     * data from the adapters and the repository and, unless a repository step failed, writes it to
     * the cache.
     */
    private UserEntitlementsCacheData loadEntitlementDataFromRepositoryAndStoreInCache(
            UserContext userContext,
            TenantAdapters tenantAdapters) {
        // Same key as the caller used to lock, so the re-check and the final write target the
        // locked entry.
        final String cacheUserId = userContext.getCacheUserId();
        
        // some other thread might have already loaded into cache
        final EucCacheable eucCacheable = cacheEngineClient.getData(CacheBucketType.USER_ENTITLEMENTS, cacheUserId)
                                                           .filter(this::isCacheValid)
                                                           .orElse(null);

        // Another thread finished a rebuild while this one waited for the lock; its result is
        // reused and no adapter is called.
        if (Objects.nonNull(eucCacheable)) {
            LOGGER.debug("While waiting for lock, some other thread loaded data. Cache data exist for user {}",
                    cacheUserId);
            return buildUserEntitlementCacheData(eucCacheable);
        }

        // Load from entitlements from the repository and store in the cache
        LOGGER.debug("Cache does not exist for user {}", cacheUserId);
        
        // Each source is wrapped as a function of the context and adapters so that the three can
        // be run alike on worker threads.
        final BiFunction<UserContext, TenantAdapters, Optional<AdapterAppDetailsListWrapper>> mdmEntitlementsActor = this::getMdmEntitlements;
        final BiFunction<UserContext, TenantAdapters, Optional<AdapterAppDetailsListWrapper>> workspaceEntitlementsActor = this::getWorkspaceEntitlements;
        final BiFunction<UserContext, TenantAdapters, Optional<AdapterAppDetailsListWrapper>> oktaEntitlementsActor = this::getOktaEntitlements;
        
        // Order of this list does not fix the order of results, because flatMap emits them as they
        // complete.
        final List<BiFunction<UserContext, TenantAdapters, Optional<AdapterAppDetailsListWrapper>>> entitlementsActors = new ArrayList<>();
        entitlementsActors.add(mdmEntitlementsActor);
        entitlementsActors.add(workspaceEntitlementsActor);
        entitlementsActors.add(oktaEntitlementsActor);
        
        // Runs each source on the IO scheduler and blocks until all three have finished. toList
        // collects them and single returns that one list. A source that throws makes this call
        // throw, and the lock is still released by the caller's finally. Sources that returned
        // empty (not configured, toggled off, or a failed Okta load) are then dropped.
        final List<AdapterAppDetailsListWrapper> allEntitlements = Observable.from(entitlementsActors)
                .flatMap(Async.toAsync((BiFunction<UserContext, TenantAdapters, Optional<AdapterAppDetailsListWrapper>> actor) -> actor.apply(userContext, tenantAdapters), Schedulers.io()))
                .toList()
                .toBlocking()
                .single()
                .stream()
                .filter(this::includeNonEmptyEntitlements)
                .map(Optional::get)
                .collect(Collectors.toList());

        // Both flags are allMatch over the loaded sources, so they are true when no source
        // returned anything; for example, a tenant with no adapters configured yields an empty
        // list and both flags true.
        final boolean areAllEntitlementsLoaded = verifyAllEntitlementsLoaded(userContext, allEntitlements);
        final boolean areAllProfilesLoaded = verifyAllProfilesLoaded(allEntitlements);

        // Device info comes from the first merged source that carries one, normally the MDM
        // result.
        Optional<DeviceInfo> deviceInfo = allEntitlements.stream()
                .filter(adapterAppDetailsListWrapper -> Objects.nonNull(adapterAppDetailsListWrapper.getDeviceInfo()))
                .map(AdapterAppDetailsListWrapper::getDeviceInfo)
                .findFirst();

        if (Objects.isNull(deviceInfo)) {
            deviceInfo = Optional.empty();
        }
        // Flattens the entitlements of all sources into one list; sources with a null entitlement
        // list contribute nothing.
        final List<AdapterAppDetailsWrapper> userEntitlements = allEntitlements.stream()
                .filter(adapterAppDetailsListWrapper -> Objects.nonNull(adapterAppDetailsListWrapper.getEntitlements()))
                .flatMap(adapterAppDetailsListWrapper -> adapterAppDetailsListWrapper.getEntitlements().stream())
                .collect(Collectors.toList());

        // Tenant customizations are read once here. They decide whether recommended apps get
        // bookmarked and are copied into the cached data.
        final Optional<TenantCustomizations> tenantCustomizations = getWorkspaceTenantSettings(tenantAdapters);
        LOGGER.debug("got TenantCustomizations for user {}", cacheUserId);

        // Set by any repository failure below; when true the rebuilt data is still returned but is
        // not cached, so the next request tries again.
        boolean preferencesLoadFailed = false;
        // populate the bookmarks for recommended apps if needed
        if (areAllEntitlementsLoaded) {
            // This step runs before the preferences are read below, so that read sees the
            // repository after any favorites recorded here.
            try {
                populateBookmarksForRecommendedApps(userContext, tenantAdapters, userEntitlements, tenantCustomizations);
            } catch(DatabaseException e) {
                preferencesLoadFailed = true;
                LOGGER.error("Failed to bookmark recommended apps for tenantId : {} for user : {}", userContext.getTenantCode(),userContext.getCacheUserId(), e);
                // proceed with the steps below even if the bookmarks were not updated
            }
        }

        // load app preferences from db
        final String userName = userContext.getAuthenticatedUserName();
        final String userId = userContext.getAuthenticatedUserId();

        LOGGER.info("Are all entitlements loaded for user {} with id {} and cacheUserId {}: {}", userName, userId, cacheUserId, areAllEntitlementsLoaded);

        // Stays empty if the read fails, which leaves an empty preference map and skips the
        // re-entitled bookmark handling.
        Optional<AppPreferences> optionalAppPreferences = Optional.empty();
        try {
            optionalAppPreferences = catalogRepository.getMyAppsPreferences(userContext);
        } catch (DatabaseException ex) {
            preferencesLoadFailed = true;
            LOGGER.error("Failed to load from DB for tenant : {}, for user {}", userContext.getTenantCode(), cacheUserId, ex);
        }
        final Map<String, AppPreference> preferences = optionalAppPreferences.map(AppPreferences::getPreferences).orElseGet(Collections::emptyMap);
        // Device type of the current request; bookmark orders are kept per device type.
        final DeviceType applicableDeviceType = DeviceType.resolveDeviceType(userContext);

        // update orders for re-entitled bookmarks when the bookmarks are ordered.
        if (optionalAppPreferences.isPresent() && AppPreference.isBookmarkPreferencesOrdered(preferences, applicableDeviceType)) {
            LOGGER.info("User {} with id {} has ordered bookmarks on platform {}. Looking for any bookmarked entitlements whose orders are not yet set.", userName, userId, applicableDeviceType);
            // Entitlement order decides the append order of re-entitled bookmarks, since the loop
            // below walks this list rather than the map.
            final List<String> entitledAppIds = getEntitledAppIds(userEntitlements);
            final Map<String, AppPreference> reentitledBookmarks = getEntitledBookmarksWithoutOrder(preferences, applicableDeviceType, entitledAppIds);
            if (reentitledBookmarks.isEmpty()) {
                LOGGER.info("There is no re-entitled bookmarks whose order is not known for platform {} for user {} with id {}.", applicableDeviceType, userName, userId);
            } else {
                LOGGER.info("Appending re-entitled bookmarks {} to the ordered list of bookmarks on platform {} for user {} with id {}.", reentitledBookmarks, applicableDeviceType, userName, userId);
                entitledAppIds.stream().filter(reentitledBookmarks::containsKey)
                        .forEach(appId -> {
                            final AppPreference bookmarkPreference = reentitledBookmarks.get(appId);
                            // With FAVORITE_NATIVE_APPS on, orders are updated for every device
                            // type the bookmark applies to; otherwise only the single-platform
                            // update is used.
                            if (userContext.isToggleEnabled(FeatureType.FAVORITE_NATIVE_APPS)) {
                                AppPreference.updateOrdersForPlatformsForAddingBookmark(preferences, bookmarkPreference, bookmarkPreference.getApplicableDeviceTypes());
                            } else {
                                AppPreference.updateOrdersForAddingBookmark(preferences, bookmarkPreference);
                            }
                        });
                
                // The whole preferences object is written back once after all orders are appended.
                // A failure here marks the load as failed, so the result is not cached.
                try {
                    catalogRepository.updateMyAppsPreferences(optionalAppPreferences.get(), userContext);
                    LOGGER.info("Re-entitled bookmarks are appended to the end for user {} with id {} for platform {}. Updated preferences: {}.", userName, userId, applicableDeviceType, preferences);
                } catch (DatabaseException e) {
                    preferencesLoadFailed = true;
                    LOGGER.error("App Preferences for reentitled apps could not be added for tenantId: {} for user : {} with exception ",
                                 userContext.getTenantCode(), userId, e);
                }
            }
        }

        LOGGER.debug("Marked apps preferences for user {}", cacheUserId);

        // Builds the cache data and, when no repository step failed, writes it to the cache.
        final UserEntitlementsCacheData entitlementsCacheData = cacheEntitlementInfo(
                cacheUserId, userEntitlements, preferences, areAllEntitlementsLoaded,
                areAllProfilesLoaded, tenantCustomizations, deviceInfo, userContext, preferencesLoadFailed);

        LOGGER.debug("Loaded data to cache for user {}", cacheUserId);
        return entitlementsCacheData;
    }

    /**
     * Keeps the unordered bookmarks for this device type whose app id is among the current
     * entitlements. For example, unordered bookmarks {a, b} with entitled ids [b, c] give {b}.
     * Keys come from a map, so toMap sees no duplicates.
     */
    private Map<String, AppPreference> getEntitledBookmarksWithoutOrder(final Map<String, AppPreference> preferences, final DeviceType applicableDeviceType, final List<String> entitledAppIds) {
        return AppPreference.getBookmarksWithoutOrder(preferences, applicableDeviceType).entrySet().stream()
                            .filter(bookmarkEntry -> entitledAppIds.contains(bookmarkEntry.getKey()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Auto-bookmarks Workspace apps in the Recommended category that the user has no preference
     * for yet. An eligible app that is not activated is activated first, and only activated apps
     * are bookmarked. Activation results are written into the entitlement objects themselves, so
     * the cached data shows the new status.
     */
    private void populateBookmarksForRecommendedApps(final UserContext userContext,
                                                     final TenantAdapters tenantAdapters,
                                                     final List<AdapterAppDetailsWrapper> userEntitlements,
                                                     final Optional<TenantCustomizations> tenantCustomizations) {
    
        // With no tenant customizations the default is to bookmark recommended apps; a tenant must
        // switch it off explicitly.
        final boolean bookmarkRecommendedApps = tenantCustomizations.map(TenantCustomizations::isBookmarkRecommendedApps).orElse(Boolean.TRUE);
        if (!bookmarkRecommendedApps || userContext == null || userEntitlements == null || userEntitlements.isEmpty()) {
            return;
        }
        
        // The preferences are read fresh here; the caller reads them again after this method
        // returns. A DatabaseException from this read or from bookmarking propagates to the
        // caller, which marks the load as failed.
        final Optional<AppPreferences> optionalAppPreferences = catalogRepository.getMyAppsPreferences(userContext);        
        final Map<String, AppPreference> preferences = optionalAppPreferences.map(AppPreferences::getPreferences).orElseGet(Collections::emptyMap);
        // Workspace connection attributes used for activation calls below; presence is not checked
        // here before get() is called.
        final Optional<AdapterAttributes> workspaceConnectAttributes = tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, false);

        // An app that fails to activate is still passed to bookmarkApp, which then skips it
        // because its status is not ACTIVATED.
        userEntitlements.stream()
                .filter(appDetailsWrapper -> canBeAutoBookmarked(preferences, appDetailsWrapper))
                .forEach(appDetailsWrapper -> {
                    final AppKey appkey = appDetailsWrapper.getAppOrdering().getAppKey();

                    // take care of auto-activation
                    if (canBeAutoActivated(appDetailsWrapper)) {
                        try {
                            InstallAppDetails activateResponse = workspaceAdapter.installApplication(
                                workspaceConnectAttributes.get(), userContext, appkey);
                            updateActivationResponse(userEntitlements, appDetailsWrapper, activateResponse);
                        } catch (InstallationException ex) {
                            LOGGER.info("Not able to activate the app {} while auto bookmarking apps: sessionId: {}, tenant: {}, user id: {}, cacheId: {}",
                                    appDetailsWrapper.getAppOrdering().getAppName(), 
                                    userContext.getSessionId(), 
                                    userContext.getTenantCode(), 
                                    userContext.getGreenBoxUserId(), 
                                    userContext.getCacheUserId());
                        }
                    }

                    // bookmark the app(s) as favorites
                    bookmarkApp(userContext, appDetailsWrapper, appkey);                
            });
    }

    /**
     * True only for an app whose status is NOT_ACTIVATED and that is not a thin app and needs
     * neither approval nor per-device activation. For example, a NOT_ACTIVATED app that requires
     * approval returns false and stays unbookmarked.
     */
    private boolean canBeAutoActivated(final AdapterAppDetailsWrapper appDetailsWrapper) {
        final UserAppDetailsWrapper userAppDetailsWrapper = appDetailsWrapper.getUserAppDetailsWrapper();
        final AppAdditionalInfo appAdditionalInfo = userAppDetailsWrapper.getAppAdditionalInfo();
        
        final boolean isApprovalRequired = appAdditionalInfo.isApprovalRequired();
        final boolean isPerDeviceActivation = appAdditionalInfo.isPerDeviceActivationRequired();
        final InstallStatus installStatus = userAppDetailsWrapper.getEntitlementDetails().getInstallStatus();
        final boolean thinApp = appDetailsWrapper.isThinApp();

        final boolean needToBeActivated = InstallStatus.NOT_ACTIVATED == installStatus;
        final boolean canBeActivated = !thinApp && !isApprovalRequired && !isPerDeviceActivation;

        return needToBeActivated && canBeActivated;
    }

    /**
     * True for a non-null Workspace app in the Recommended category whose id has no entry in the
     * preferences. Any existing preference, even one that is not a favorite, blocks
     * auto-bookmarking.
     */
    private boolean canBeAutoBookmarked(final Map<String, AppPreference> preferences, final AdapterAppDetailsWrapper appDetailsWrapper) {
        // recommended workspace app that is not bookmarked yet
        if (appDetailsWrapper == null) {
            return false;
        }
        final UserAppDetailsWrapper userAppDetailsWrapper = appDetailsWrapper.getUserAppDetailsWrapper();
        final AppAdditionalInfo appAdditionalInfo = userAppDetailsWrapper.getAppAdditionalInfo();
        final AppKey appkey = appDetailsWrapper.getAppOrdering().getAppKey();
 
        // Matching relies on AppCategory equality with a category built from the name alone.
        final AppCategory recommendedAppCategory = new AppCategory(RECOMMENDED_CATEGORY_NAME);  
 
        return AdapterType.WORKSPACE == appkey.getAdapterType() &&
                appAdditionalInfo.getAppCategories().contains(recommendedAppCategory) &&
                !preferences.containsKey(appkey.getAppId());
    }

    /**
     * Copies the activation result into the entitlement. The new launch URL is only taken when the
     * status is ACTIVATED. For a thin-app package, the same status is also applied to each thin
     * app it lists.
     */
    private void updateActivationResponse(final List<AdapterAppDetailsWrapper> userEntitlements,
                                          final AdapterAppDetailsWrapper appDetailsWrapper,
                                          final InstallAppDetails activateResponse) {
        final InstallStatus actInstallStatus = activateResponse.getStatus();
        final UserAppDetailsWrapper userAppDetailsWrapper = appDetailsWrapper.getUserAppDetailsWrapper();
        final AppAdditionalInfo appAdditionalInfo = userAppDetailsWrapper.getAppAdditionalInfo();

        userAppDetailsWrapper.getEntitlementDetails().setInstallStatus(actInstallStatus);
        if (InstallStatus.ACTIVATED == actInstallStatus) {
            appAdditionalInfo.setLaunchUrl(activateResponse.getLaunchUrl());
        }

        // Non-package apps are done here; only packages carry the thinAppIds list below.
        if (!appDetailsWrapper.isThinAppPackage()) {
            return;
        }

        // case where activated app is package which is supposed to have thinapp ids.
        final List<?> thinAppIds = List.class.cast(appAdditionalInfo.getOptionalAppInfo().get("thinAppIds"));
        thinAppIds.stream()
            .forEach(thinAppIdObj -> {
                final String thinAppId = (String) thinAppIdObj;
                // Ids that match no current entitlement are skipped; matched thin apps are made
                // visible only on a successful activation.
                getThinappFromEntitlementsByAppId(userEntitlements, thinAppId)
                    .ifPresent(thinapp -> {
                        thinapp.getUserAppDetailsWrapper().getEntitlementDetails()
                               .setInstallStatus(actInstallStatus);
                        if (InstallStatus.ACTIVATED == actInstallStatus) {
                            thinapp.getUserAppDetailsWrapper().getEntitlementDetails()
                                   .setVisible(true);
                        }
                    });
        });
    }

    /**
     * Linear search returning the first entitlement whose app id equals the given id, or empty for
     * a null list or an empty id.
     */
    private Optional<AdapterAppDetailsWrapper> getThinappFromEntitlementsByAppId(final List<AdapterAppDetailsWrapper> entitlements,
                                                                                 final String appId) {
        if (entitlements == null || StringUtils.isEmpty(appId)) {
            return Optional.empty();
        }
        return entitlements.stream().filter(appDetailsWrapper -> appId.equals(appDetailsWrapper.getAppOrdering().getAppKey().getAppId()))
                                    .findFirst();
    }

    
    /**
     * Records a favorite only for activated apps. A package favors each thin app it lists, using
     * the package's app type and the thin-app flag. Any other app favors itself with its own
     * thin-app flag.
     */
    private void bookmarkApp(final UserContext userContext, final AdapterAppDetailsWrapper appDetailsWrapper,
                             final AppKey appkey) {
        if (InstallStatus.ACTIVATED != appDetailsWrapper.getUserAppDetailsWrapper().getEntitlementDetails().getInstallStatus()) {
            return;
        }
        
        final AppType appType = appDetailsWrapper.getAppOrdering().getAppKey().getAppType();

        if (appDetailsWrapper.isThinAppPackage()) { // case where activated app is package which is supposed to bookmark thinapps.
            final Map<String, Object> additionalInfo = appDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().getOptionalAppInfo();
            final List<?> thinAppIds = List.class.cast(additionalInfo.get("thinAppIds"));
            thinAppIds.forEach(thinAppIdObj -> {
                final String thinappId = (String) thinAppIdObj;
                catalogRepository.visitForFavorite(userContext, thinappId, true, appType, IS_THINAPP);
            });
        } else {
            catalogRepository.visitForFavorite(userContext, appkey.getAppId(), true, appType, appDetailsWrapper.isThinApp());
        }
    }

    /**
     * Rebuilds the cache data from the entry's decoded, decompressed JSON bytes. The expiry time
     * comes from the entry itself, so callers see the entry's current expiry whatever the JSON
     * held.
     */
    private UserEntitlementsCacheData buildUserEntitlementCacheData(final EucCacheable eucCacheable) {
        UserEntitlementsCacheData userEntitlementsCacheData =
                JsonUtils.convertFromJsonBytes(eucCacheable.getDecodedAndDecompressedCachedData(),
                                               UserEntitlementsCacheData.class);
        userEntitlementsCacheData.setCacheExpiryTime(eucCacheable.getCacheExpiryTime());
        return userEntitlementsCacheData;
    }

    /**
     * Returns empty unless the tenant toggle is on, Okta attributes exist, the user has a
     * non-blank Okta id and the adapter reports a complete load. Partial Okta results are
     * therefore never merged and never make the overall load count as incomplete.
     */
    private Optional<AdapterAppDetailsListWrapper> getOktaEntitlements(UserContext userContext, TenantAdapters tenantAdapters) {
        if( !togglesService.isFeatureEnabled(tenantAdapters.getTenantId(), FeatureType.OKTA_INTEGRATION)) {
            return Optional.empty();
        }

        final Optional<AdapterAttributes> oktaConnectAttributes = tenantAdapters.getAdapterAttributes(AdapterType.OKTA, false);
        final String oktaUserId = userContext.getOktaUserId();
        LOGGER.debug("About to get entitlements from OKTA for Okta userId {}", oktaUserId);
        if (!oktaConnectAttributes.isPresent() || org.apache.commons.lang3.StringUtils.isBlank(oktaUserId)) {
            return Optional.empty();
        }

        final String cacheUserId = userContext.getCacheUserId();
        LOGGER.debug("Getting entitlements from  OKTA for user {} with Okta userId {}", cacheUserId, oktaUserId);
        AdapterAppDetailsListWrapper oktaEntitlements = null;

        oktaEntitlements = oktaAdapter.getUserEntitlements(oktaConnectAttributes.get(), userContext);
        if (!oktaEntitlements.areAllEntitlementsLoaded()) {
            LOGGER.debug("Failed to load OKTA entitlements for user {} with OKTA userId {}", cacheUserId, oktaUserId);
            return Optional.empty();
        }
        // Workspace attributes fetched with the second argument true, unlike the other lookups in
        // this class; if absent, launch URLs are left unchanged.
        final Optional<AdapterAttributes> wsAdapterAttributes = tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, true);
        // Wrap all Okta apps launch URL with IDM launch API.
        final List<AdapterAppDetailsWrapper> userEntitlements = oktaEntitlements.getEntitlements();
        // Rewrites launch URLs in place on the adapter's entitlement objects before they are
        // merged.
        userEntitlements.stream().forEach((userEntitlement) -> wrapOktaLaunchUrlWithIDMUrl(userEntitlement, wsAdapterAttributes));
          
        LOGGER.debug("Loaded OKTA entitlements for user {} with OKTA userId {}", cacheUserId, oktaUserId);
        return Optional.ofNullable(oktaEntitlements);
    }

    /**
     * Replaces the Okta launch URL of the entitlement with the workspace URL followed by
     * the third party app launch API, which takes the Okta launch URL as its target URL.
     */
    private void wrapOktaLaunchUrlWithIDMUrl(final AdapterAppDetailsWrapper userEntitlement, final Optional<AdapterAttributes> wsAttributes) {
        final String oktaLaunchUrl = userEntitlement.getUserAppDetailsWrapper().getAppAdditionalInfo().getLaunchUrl();
        if (StringUtils.isEmpty(oktaLaunchUrl) || !wsAttributes.isPresent()) {
            return;
        }

        // The result is the Workspace base URL followed by the launch path whose targetUrl carries
        // the Okta launch URL. Entitlements with an empty launch URL are left unchanged.
        final String oktaUrlReplacedUrl = UrlUtils.replaceUriTemplateParams(OKTA_APP_LAUNCH_URL_TEMPLATE, OKTA_LAUNCH_URL_PARAM_NAME, oktaLaunchUrl);
        final String finalLaunchUrl = wsAttributes.get().getUrl() + oktaUrlReplacedUrl;

        userEntitlement.getUserAppDetailsWrapper().getAppAdditionalInfo().setLaunchUrl(finalLaunchUrl); 
    }

    /**
     * Calls the MDM adapter only when MDM attributes exist and the context has both a device id
     * and a device type. Unlike Okta, a partial result is still returned, so its incomplete flag
     * reaches verifyAllEntitlementsLoaded.
     */
    private Optional<AdapterAppDetailsListWrapper> getMdmEntitlements(UserContext userContext, TenantAdapters tenantAdapters) {
        final Optional<AdapterAttributes> mdmConnectAttributes = tenantAdapters.getAdapterAttributes(AdapterType.MDM, false);
        AdapterAppDetailsListWrapper mdmEntitlements = null;
        if (mdmConnectAttributes.isPresent() && StringUtils.hasText(userContext.getDeviceUdid()) &&
                StringUtils.hasText(userContext.getDeviceType())) {
            final String cacheUserId = userContext.getCacheUserId();
            LOGGER.debug("Getting entitlements from  MDM for user {}", cacheUserId);
            mdmEntitlements = mdmAdapter.getUserEntitlements(mdmConnectAttributes.get(), userContext);
            if (mdmEntitlements.areAllEntitlementsLoaded()) {
                LOGGER.debug("Loaded MDM entitlements for user {}", cacheUserId);
            } else {
                LOGGER.debug("Failed to load MDM entitlements for user {}", cacheUserId);
            }
        }
        return Optional.ofNullable(mdmEntitlements);
    }

    /**
     * Calls the Workspace adapter only when Workspace attributes exist and the user has an
     * authenticated id; a partial result is returned like MDM's.
     */
    private Optional<AdapterAppDetailsListWrapper> getWorkspaceEntitlements(UserContext userContext, TenantAdapters tenantAdapters) {
        final Optional<AdapterAttributes> workspaceConnectAttributes = tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, false);
        AdapterAppDetailsListWrapper wsEntitlements = null;
        if (workspaceConnectAttributes.isPresent() && StringUtils.hasText(userContext.getAuthenticatedUserId())) {
            final String cacheUserId = userContext.getCacheUserId();
            LOGGER.debug("Getting entitlements from  WORKSPACE for user {}", cacheUserId);
            wsEntitlements = workspaceAdapter.getUserEntitlements(workspaceConnectAttributes.get(), userContext);
            if (wsEntitlements.areAllEntitlementsLoaded()) {
                LOGGER.debug("Loaded WORKSPACE entitlements for user {}", cacheUserId);
            } else {
                LOGGER.debug("Failed to load WORKSPACE entitlements for user {}", cacheUserId);
            }
        }
        return Optional.ofNullable(wsEntitlements);
    }

    /**
     * Empty when the tenant has no Workspace attributes or the adapter returns no customizations.
     */
    private Optional<TenantCustomizations> getWorkspaceTenantSettings(final TenantAdapters tenantAdapters) {
        return tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, false)
                             .flatMap(attrs -> workspaceAdapter.getTenantCustomizations(attrs, tenantAdapters.getTenantId(), false));
    }
    
    /**
     * Applies preferences to each entitlement and assembles the cache data with tenant
     * customizations, load flags, device status, ordered bookmark ids and the highest bookmark
     * order. The entry is written to the cache only when no repository step failed, with expiry
     * now plus cacheMaxAgeSeconds. Callers hold the user's lock, so this put needs no lock of its
     * own.
     */
    private UserEntitlementsCacheData cacheEntitlementInfo(
            final String cacheUserId,
            final List<AdapterAppDetailsWrapper> userEntitlements,
            final Map<String, AppPreference> userAppPreference,
            final boolean areAllEntitlementsLoaded,
            final boolean areAllProfilesLoaded,
            final Optional<TenantCustomizations> launchPreferences,
            final Optional<DeviceInfo> deviceInfo,
            final UserContext userContext,
            final boolean preferencesLoadFailed) {
        final UserEntitlementsCacheData.Builder userEntitlementBuilder = new UserEntitlementsCacheData.Builder();

        // Preferences are marked before conversion so that the cacheable copy carries the
        // favorite, order, visibility and display status set here.
        userEntitlements.stream()
                .forEach(userEntitlement -> {
                    markAppPreferences(userEntitlement, userAppPreference, userContext);
                    userEntitlementBuilder.withCacheableEntitlementInfo(CacheableEntitlementInfoCreator.createCacheableEntitlement(userEntitlement));
                });

        // Each suppress-launch-dialog entry is stored under its enum constant's name, next to two
        // fixed keys for the Citrix launch mode and terms of use.
        launchPreferences.ifPresent(launchPrefs -> {
            launchPrefs.getSuppressLaunchDialog().forEach((key, value) -> userEntitlementBuilder.withTenantCustomizations(key.name(), value));
            userEntitlementBuilder.withTenantCustomizations("useNonNPAPIForCitrixLaunch",
                                                            launchPrefs.isUseNonNPAPIForCitrixLaunch())
                                  .withTenantCustomizations("isTermsOfUseEnabled",
                                                            launchPrefs.isTermsOfUseApplicable());
        });

        userEntitlementBuilder.withAllEntitlementsLoaded(areAllEntitlementsLoaded)
                                   .withAllProfilesLoaded(areAllProfilesLoaded);

        // Device status is only set when some source supplied device info.
        deviceInfo.map(DeviceInfo::getDeviceStatus)
                  .ifPresent(deviceStatus -> userEntitlementBuilder.withDeviceStatus(deviceStatus.name()));

        userEntitlementBuilder.loadFromDbFailed(preferencesLoadFailed);
        // Bookmark ids keep their stored order for this device type but drop apps the user is no
        // longer entitled to.
        userEntitlementBuilder.withOrderedBookmarkIds(getOrderedBookmarkIds(userAppPreference, userContext, getEntitledAppIds(userEntitlements)));
        userEntitlementBuilder.withMaxFavoriteOrder(AppPreference.getMaxBookmarkOrderForDeviceType(userAppPreference, DeviceType.resolveDeviceType(userContext)));

        final UserEntitlementsCacheData userEntitlementsCacheData = userEntitlementBuilder.build();
        // If DB load failed then we don't want to cache the data
        if (!preferencesLoadFailed) {
            long cacheExpiryTimeMills = Instant.now().plusSeconds(cacheMaxAgeSeconds).toEpochMilli();
            EucCacheable eucCacheable =
                    new EucCacheValue.Builder().withCacheableData(userEntitlementsCacheData).withCacheExpiryTime(cacheExpiryTimeMills).build();
            // update the expiry time in userEntitlementsCacheData
            userEntitlementsCacheData.setCacheExpiryTime(cacheExpiryTimeMills);
            // Marks this result as freshly built rather than read from the cache.
            userEntitlementsCacheData.setEntitlementsLoadedFromCache(false);
            cacheEngineClient.putData(CacheBucketType.USER_ENTITLEMENTS, cacheUserId, eucCacheable, cacheMaxAgeSeconds);
        }
        
        return userEntitlementsCacheData;
    }

    /**
     * Entitlement app ids in list order; duplicates across sources are kept.
     */
    private List<String> getEntitledAppIds(final List<AdapterAppDetailsWrapper> userEntitlements) {
        return userEntitlements.stream()
                               .map(entitlement -> entitlement.getAppOrdering().getAppKey().getAppId())
                               .collect(Collectors.toList());
    }

    /**
     * Keeps the stored bookmark order and only filters it. For example, sorted bookmarks [a, b, c]
     * with entitled ids [c, a] give [a, c].
     */
    private List<String> getOrderedBookmarkIds(final Map<String, AppPreference> userAppPreference, final UserContext userContext, final List<String> entitledAppIds) {
        final List<String> sortedBookmarkIds =
                AppPreference.getBookmarkIdsSortedByOrderForADevice(userAppPreference, DeviceType.resolveDeviceType(userContext));
        return sortedBookmarkIds.stream().filter(entitledAppIds::contains).collect(Collectors.toList());
    }

    /**
     * Sets favorite, favorite order for the request's device type, visibility and display status
     * on the entitlement from the user's preference, or from the shared default when none exists.
     * MDM web apps are forced to ACTIVATED and shown only if the user has a preference for them.
     */
    private void markAppPreferences(AdapterAppDetailsWrapper adapterAppDetailsWrapper,
                                    Map<String, AppPreference> userAppPreferences,
                                    UserContext userContext) {
        final String appId = adapterAppDetailsWrapper.getAppOrdering().getAppKey().getAppId();
        AppPreference pref = userAppPreferences.get(appId);
        if (pref == null) {
            pref = DEFAULT_APP_PREFERENCE;
        }
        AppEntitlementDetails appEntitlementDetails = adapterAppDetailsWrapper.getUserAppDetailsWrapper().getEntitlementDetails();
        appEntitlementDetails.setFavoriteApp(pref.isFavorite());
        appEntitlementDetails.setFavoriteAppOrder(pref.getFavoriteOrderForPlatform(DeviceType.resolveDeviceType(userContext)));
        appEntitlementDetails.setVisible(true);
        if (adapterAppDetailsWrapper.isMdmWebApp()) {
            appEntitlementDetails.setInstallStatus(InstallStatus.ACTIVATED);
            if (!userAppPreferences.containsKey(appId)) {
                appEntitlementDetails.setVisible(false);
            }
        }
        // LAUNCHED if the preference records a launch, otherwise NEW; apps with no preference take
        // the default preference's value.
        if (pref.isLaunched()) {
            appEntitlementDetails.setDisplayStatus(AppDisplayStatus.LAUNCHED);
        } else {
            appEntitlementDetails.setDisplayStatus(AppDisplayStatus.NEW);
        }
    }

    /**
     * True when authentication recorded an error type that is an MDM communication error.
     */
    private static boolean isCommErrorFoundDuringMdmAuth(UserContext userContext) {
        return Objects.nonNull(userContext.getAuthErrorType()) && userContext.getAuthErrorType().isMdmCommError();
    }

    private void validateUserContext(UserContext userContext) {
        Preconditions.checkArgument(userContext != null, "UserContext can't be null");
    }

    private void validateTenantAdapters(TenantAdapters tenantAdapters) {
        Preconditions.checkArgument(tenantAdapters != null, "TenantAdapters can't be null");
    }

    private boolean includeNonEmptyEntitlements(Optional<AdapterAppDetailsListWrapper> adapterAppDetailsListWrapper) {
        return adapterAppDetailsListWrapper.isPresent();
    }

    /**
     * An MDM communication error during authentication forces false even when every source reports
     * a complete load. Otherwise every merged source must report complete, and an empty list
     * counts as complete.
     */
    private boolean verifyAllEntitlementsLoaded(UserContext userContext, List<AdapterAppDetailsListWrapper> allEntitlements) {
        if (isCommErrorFoundDuringMdmAuth(userContext)) { // an MDM communication error during auth means
                                                          // the entitlements are not completely loaded
            return false;
        }
        return allEntitlements.stream().allMatch(AdapterAppDetailsListWrapper::areAllEntitlementsLoaded);
    }

    /**
     * No MDM error check here; the answer depends only on what each merged source reports, and an
     * empty list gives true.
     */
    private boolean verifyAllProfilesLoaded(List<AdapterAppDetailsListWrapper> allEntitlements) {
        return allEntitlements.stream().allMatch(AdapterAppDetailsListWrapper::areAllProfilesLoaded);
    }
}
