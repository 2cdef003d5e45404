/*
 * Serves a tenant's UI customization settings to clients and keeps cached copies of those settings
 * current as configuration-change notifications arrive. On the read path,
 * getTenantCustomizationDetails takes settings from the workspace adapter or from fixed MDM
 * defaults, applies client-specific overrides, and copies the result into a
 * TenantCustomizationsWrapper. On the write path, two synchronized handlers reduce each batch to
 * the newest notification per attribute and patch the TenantCustomizations already held in the
 * TENANT_CUSTOMIZATIONS cache bucket. They then write each patched object back under a per-tenant
 * cache lock. Tenants with nothing cached are skipped rather than loaded. The tenant-admin handler
 * may also queue removal of TENANT bucket entries on a two-thread pool that close() shuts down.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.service.InAppNotificationService;
import com.vmware.endusercatalog.api.service.TenantCustomizationsService;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.PersistenceEngineImplementationNotFoundException;
import com.vmware.endusercatalog.db.domain.TenantsDto;
import com.vmware.endusercatalog.domain.DefaultConfigChangeNotification;
import com.vmware.endusercatalog.domain.DefaultConfigChangeNotifications;
import com.vmware.endusercatalog.domain.TenantConfigChangeNotification;
import com.vmware.endusercatalog.domain.TenantConfigChangeNotifications;
import com.vmware.endusercatalog.domain.TenantCustomizationMetadata;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.TenantCustomizationsWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.endusercatalog.workspace.TenantCustomizationsUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Handles responses for tenant customizations APIs.
 */
@Service
public class TenantCustomizationsServiceImpl implements TenantCustomizationsService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(TenantCustomizationsServiceImpl.class);

    /**
     * Consulted only on the read path, and only for tenants whose adapters report a workspace
     * configuration.
     */
    @Autowired
    @Qualifier("workspaceAdapter")
    private ResourceAdapter workspaceAdapter;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    @Autowired
    private TenantCustomizationsUtil tenantCustomizationsUtil;

    @Autowired
    private InAppNotificationService inAppNotificationService;

    /**
     * Used only when operator defaults change, to visit every tenant stored in the TENANTS bucket,
     * because a default can affect any tenant.
     */
    @Autowired
    @Qualifier("tenantPersistenceEngine")
    private PersistenceEngine tenantPersistenceEngine;

    /**
     * Max age passed to every putData call in this class; it falls back to 86400 when the property
     * is not set.
     */
    @Value("${euc.tenantcustomizations.cache.maxAge:86400}")
    private int cacheMaxAge;

    /**
     * Two threads run the adapter-cache removals. The pool is created here rather than by Spring,
     * so close() must shut it down.
     */
    private final ExecutorService executorService =  Executors.newFixedThreadPool(2);

    /**
     * Runs when the bean is destroyed; the guard makes a second call a no-op.
     */
    @PreDestroy
    public void close() {
        LOGGER.info("Shutting down the executor.");
        if (executorService != null && !executorService.isShutdown() && !executorService.isTerminated()) {
            // Interrupts running tasks and drops queued ones, so pending adapter-cache removals may
            // be lost at shutdown.
            executorService.shutdownNow();
        }
    }

    /**
     * Always produces a wrapper: when neither adapter type is configured, the Optional stays empty
     * and the default-constructed TenantCustomizations is used instead.
     */
    @Override
    public TenantCustomizationsWrapper getTenantCustomizationDetails(final UserContext userContext,
        final TenantAdapters tenantAdapters, boolean refreshCache, final String userAgent) {
        Optional<TenantCustomizations> tenantCustomizations = Optional.empty();

        // Workspace is checked first, so a tenant with both workspace and MDM configured gets the
        // adapter's values and never the MDM defaults; refreshCache is only forwarded to the
        // adapter.
        if (tenantAdapters.isWorkspaceConfigured()) {
            WorkspaceAdapterAttributes workspaceAttributes =
                    tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class);
            tenantCustomizations = workspaceAdapter.getTenantCustomizations(workspaceAttributes,
                    tenantAdapters.getTenantId(), refreshCache);
        } else if (tenantAdapters.isMdmConfigured()) {
            // Hide the bookmarks and custom tabs for MDM tenants
            TenantCustomizations mdmTenantCustomizations = new TenantCustomizations();
            mdmTenantCustomizations.setHideBookmarksTab(true);
            mdmTenantCustomizations.setHideCustomTab(true);
            tenantCustomizations = Optional.of(mdmTenantCustomizations);
        }

        // Runs after the source is chosen, so it overrides MDM defaults too: an MDM tenant opened
        // in the hub app ends with the bookmarks tab shown but the custom tab still hidden.
        // Nothing happens when the Optional is empty.
        if (userContext.isHubApp()) {
            tenantCustomizations.ifPresent(customizations -> {
                customizations.setHideBookmarksTab(false);
                customizations.setHideCatalogTab(false);
            });
        }

        // The hasText check comes first, so a null or blank user agent never reaches the resolver
        // and never hides the support tab; an empty Optional is also left alone here.
        if (StringUtils.hasText(userAgent) && UserAgentResolver.isNativeAppInDockedMode(userAgent)
            && tenantCustomizations.isPresent()) {
            tenantCustomizations.get().setHideSupportTab(true);
        }

        return tenantCustomizations.map(customizations -> populateTenantCustomizationsWrapper(customizations, tenantAdapters, userContext))
                .orElseGet(() -> populateTenantCustomizationsWrapper(new TenantCustomizations(), tenantAdapters, userContext));
    }

    /**
     * Both handlers synchronize on this instance, so a tenant-admin batch and an operator-default
     * batch never interleave their read-patch-write cycles inside one service instance; the cache
     * lock in the update step covers writers elsewhere.
     */
    @Override
    public synchronized void handleTenantConfigurationChangeNotifications(final TenantConfigChangeNotifications tenantConfigChangeNotifications) {
        if (tenantConfigChangeNotifications == null) {
            LOGGER.info("Received null for tenant config change notifications");
            return;
        }

        List<TenantConfigChangeNotification> notificationList = tenantConfigChangeNotifications.getTenantConfigChangeNotifications();
        if (CollectionUtils.isEmpty(notificationList)) {
            LOGGER.info("Received empty tenant config change notifications");
            return;
        }

        // Tenant keys are lowercased here, and those lowercased ids are the keys used for the
        // cache reads and writes that follow.
        Map<String, Map<String, TenantConfigChangeNotification>> uniqueTenantRecentNotificationsMap =
                createTenantConfigChangeNotificationsMapWithRecentEntries(notificationList);

        // Each triple holds the tenant id, the patched customizations, and whether the Okta API
        // params attribute changed for that tenant; tenants with no effective change are absent.
        List<Triple<String, TenantCustomizations, Boolean>> tenantCustomizationsToUpdateInCacheTriples =
                prepareTenantCustomizationsListForCacheUpdateFromTenantAdmin(uniqueTenantRecentNotificationsMap);

        if (CollectionUtils.isEmpty(tenantCustomizationsToUpdateInCacheTriples)) {
            return;
        }
        // Filled as a side effect inside map(); this works because stream() is sequential, so only
        // one thread touches the HashSet.
        Set<String> tenantsToClearAdaptersCache = new HashSet<>();
        List<Pair<String, TenantCustomizations>> tenantCustomizationsToUpdateInCache =
                tenantCustomizationsToUpdateInCacheTriples.stream()
                .map(triple -> {
                    String tenantId = triple.getLeft();
                    if (triple.getRight()) {
                        tenantsToClearAdaptersCache.add(tenantId);
                    }
                    return new ImmutablePair<>(tenantId, triple.getMiddle());
                })
                .collect(Collectors.toList());
        // Written before this synchronized method returns, so the next batch patches what this one
        // wrote. Write failures are handled inside the update and never reach the caller.
        updateProcessedTenantCustomizationNotificationsInCache(tenantCustomizationsToUpdateInCache);

        // Adapter cache entries are dropped only after the customizations write has run, and only
        // for tenants flagged in their triple.
        if (CollectionUtils.isEmpty(tenantsToClearAdaptersCache)) {
            return;
        }
        // Fire-and-forget: this handler returns without waiting, so the removals run on the pool
        // after the monitor is released.
        removeTenantAdaptersCacheAsync(tenantsToClearAdaptersCache);
    }

    /**
     * Unlike the tenant-admin path, operator-default changes never clear the TENANT adapter cache.
     */
    @Override
    public synchronized void handleOperatorDefaultConfigurationChangeNotifications(final DefaultConfigChangeNotifications defaultConfigChangeNotifications) {
        if (defaultConfigChangeNotifications == null) {
            LOGGER.info("Received null for operator default config change notifications");
            return;
        }

        List<DefaultConfigChangeNotification> defaultConfigChangeNotificationList = defaultConfigChangeNotifications.getDefaultConfigChangeNotificationList();
        if (CollectionUtils.isEmpty(defaultConfigChangeNotificationList)) {
            LOGGER.info("Received empty operator default config change notifications");
            return;
        }

        Map<String, DefaultConfigChangeNotification> uniqueDefaultConfigChangeNotificationsMap =
                createOperatorDefaultConfigChangeNotificationsMapWithRecentEntries(defaultConfigChangeNotificationList);

        // Scans every tenant in persistence rather than only the tenants named in the batch,
        // because operator notifications carry no tenant id.
        List<Pair<String, TenantCustomizations>> tenantCustomizationsToUpdateInCache =
                prepareTenantCustomizationsListForCacheUpdateFromOperatorDefaults(uniqueDefaultConfigChangeNotificationsMap);

        if (CollectionUtils.isEmpty(tenantCustomizationsToUpdateInCache)) {
            return;
        }
        updateProcessedTenantCustomizationNotificationsInCache(tenantCustomizationsToUpdateInCache);
    }

    /**
     * @return a map with TenantId Id (lower case) as the key and whose value is another map with configAttribute as the key and
     *     TenantConfigChangeNotification as the value. Only the recent entries are stored in this map for each tenant and attribute.
     */
    @Nonnull
    private Map<String, Map<String, TenantConfigChangeNotification>> createTenantConfigChangeNotificationsMapWithRecentEntries(
        @Nonnull final List<TenantConfigChangeNotification> notificationList) {

        // Example: entries (TenantA, X, ts 5), (tenanta, X, ts 3), (tenanta, X, ts 5) give
        // {tenanta: {X: first entry}}. The ts 3 entry is older, and the second ts 5 entry is not
        // newer, so the first entry stays.
        Map<String, Map<String, TenantConfigChangeNotification>> uniqueTenantRecentNotificationsMap = new HashMap<>();
        for (TenantConfigChangeNotification notification : notificationList) {
            // Blank tenants are rejected before toLowerCase, so a null tenant is skipped instead
            // of throwing.
            if (org.apache.commons.lang3.StringUtils.isBlank(notification.getTenant())) {
                LOGGER.info("Received a notification with blank tenant: {}", notification.getTenant());
                continue;
            }
            String tenantIdLowerCase = notification.getTenant().toLowerCase();

            if (org.apache.commons.lang3.StringUtils.isBlank(notification.getConfigAttribute())) {
                LOGGER.info("Received blank attribute in tenant config change notification for tenant: {}", tenantIdLowerCase);
                continue;
            }

            Map<String, TenantConfigChangeNotification> uniqueRecentNotificationsMap =
                uniqueTenantRecentNotificationsMap.get(tenantIdLowerCase);

            if (uniqueRecentNotificationsMap == null) {
                uniqueRecentNotificationsMap = new HashMap<>();
                uniqueTenantRecentNotificationsMap.put(tenantIdLowerCase, uniqueRecentNotificationsMap);
            }

            TenantConfigChangeNotification recentNotificationFromMap =
                uniqueRecentNotificationsMap.get(notification.getConfigAttribute());
            // The comparison is strict, so on equal timestamps the entry seen first in the list
            // wins.
            if (recentNotificationFromMap != null && notification.getTimestamp() <= recentNotificationFromMap.getTimestamp()) {
                continue;
            }

            uniqueRecentNotificationsMap.put(notification.getConfigAttribute(), notification);
        }
        return uniqueTenantRecentNotificationsMap;
    }

    /**
     * Creates a map of the notification list. One notification is kept for each config attribute and the most recent among
     * them is retained.
     */
    @Nonnull
    private Map<String, DefaultConfigChangeNotification> createOperatorDefaultConfigChangeNotificationsMapWithRecentEntries(
        @Nonnull final List<DefaultConfigChangeNotification> notificationList) {

        // Keys are config attributes only, not per tenant; every tenant later gets the same
        // surviving notification for an attribute.
        Map<String, DefaultConfigChangeNotification> uniqueRecentDefaultsConfigurationNotificationsMap =
            new HashMap<>(notificationList.size());

        for (DefaultConfigChangeNotification notification : notificationList) {
            if (org.apache.commons.lang3.StringUtils.isBlank(notification.getConfigAttribute())) {
                LOGGER.info("Received blank attribute in default config change notification");
                continue;
            }

            DefaultConfigChangeNotification recentDefaultConfigChangeNotificationFromMap =
                uniqueRecentDefaultsConfigurationNotificationsMap.get(notification.getConfigAttribute());

            // Uses >=, so ties keep the first entry seen, as the tenant-admin map does.
            if (recentDefaultConfigChangeNotificationFromMap != null
                && recentDefaultConfigChangeNotificationFromMap.getTimestamp() >= notification.getTimestamp()) {
                LOGGER.info("Found a duplicate and older notification for {}", notification.getConfigAttribute());
                continue;
            }

            uniqueRecentDefaultsConfigurationNotificationsMap.put(notification.getConfigAttribute(), notification);
        }

        return uniqueRecentDefaultsConfigurationNotificationsMap;
    }

    /**
     * Patches at most one cached object per tenant and emits at most one triple per tenant,
     * however many attributes changed.
     */
    @Nonnull
    private List<Triple<String, TenantCustomizations, Boolean>> prepareTenantCustomizationsListForCacheUpdateFromTenantAdmin(
        @Nonnull final Map<String, Map<String, TenantConfigChangeNotification>> uniqueTenantRecentNotificationsMap) {

        List<Triple<String, TenantCustomizations, Boolean>> tenantCustomizationsToUpdateInCache = new ArrayList<>();
        for (Map.Entry<String, Map<String, TenantConfigChangeNotification>> uniqueTenantRecentNotificationsMapEntry :
            uniqueTenantRecentNotificationsMap.entrySet()) {

            String tenantId = uniqueTenantRecentNotificationsMapEntry.getKey();
            // The lookup uses the lowercased key from the dedupe map; a miss means there is
            // nothing cached to patch, so the tenant is skipped.
            Optional<TenantCustomizations> tenantCustomizationsOptional = getTenantDataFromCache(tenantId);

            if (!tenantCustomizationsOptional.isPresent()) {
                LOGGER.info("Tenant customization is not present in cache for tenant: {}. No update needed", tenantId);
                continue;
            }
            Map<String, TenantConfigChangeNotification> notificationKeyValMap = uniqueTenantRecentNotificationsMapEntry.getValue();
            if (CollectionUtils.isEmpty(notificationKeyValMap)) {
                LOGGER.info("Notification value not available for notification: {}", tenantId);
                continue;
            }
            TenantCustomizations tenantCustomizations = tenantCustomizationsOptional.get();
            boolean updateNeeded = false;
            boolean clearTenantAdaptersCache = false;

            // Every surviving notification is applied to the same deserialized object, so all of
            // this tenant's changes reach the cache in a single write.
            for (Map.Entry<String, TenantConfigChangeNotification> notificationKeyValMapEntry : notificationKeyValMap.entrySet()) {
                TenantConfigChangeNotification tenantConfigChangeNotification = notificationKeyValMapEntry.getValue();

                // isUpdateNeeded gates each notification, so a notification that would not change
                // the cached values does not mark the tenant for update.
                if (tenantCustomizationsUtil.isUpdateNeeded(tenantCustomizations, tenantConfigChangeNotification)) {
                    tenantCustomizationsUtil.setNotificationInTenantCustomizations(tenantConfigChangeNotification, tenantCustomizations);
                    updateNeeded = true;

                    // The adapter cache flag is set only when the Okta API params notification
                    // actually changed the customizations.
                    if (TenantCustomizations.SupportedNotificationType.ORG_OKTA_API_PARAMS.getNotificationType()
                            .equals(tenantConfigChangeNotification.getConfigAttribute())) {
                        clearTenantAdaptersCache = true;
                    }

                    LOGGER.info("Notification has been marked for update: {}", tenantConfigChangeNotification.getTenant());
                }
            }

            // Tenants whose notifications changed nothing produce no triple and are therefore not
            // rewritten in the cache.
            if (updateNeeded) {
                tenantCustomizationsToUpdateInCache.add(new ImmutableTriple<>(
                        tenantId, tenantCustomizations, clearTenantAdaptersCache));
            }
        }
        LOGGER.info("Received {} number of unique notifications. Prepared {} number of customizations from it",
            uniqueTenantRecentNotificationsMap.size(), tenantCustomizationsToUpdateInCache.size());

        return tenantCustomizationsToUpdateInCache;
    }

    @Nonnull
    private List<Pair<String, TenantCustomizations>> prepareTenantCustomizationsListForCacheUpdateFromOperatorDefaults(
        final Map<String, DefaultConfigChangeNotification> uniqueDefaultsConfigChangeNotificationsMap) {

        List<Pair<String, TenantCustomizations>> tenantCustomizationsToUpdateInCache = new ArrayList<>();

        // The callback appends to the shared list as tenants are visited. If the persistence
        // implementation does not support this bucket, the exception is logged and the list
        // collected so far is still returned.
        try {
            tenantPersistenceEngine.forEach(BucketType.TENANTS, (tenantsDto) ->
                prepareTenantCustomizationsListForCacheUpdate((TenantsDto) tenantsDto, uniqueDefaultsConfigChangeNotificationsMap,
                    tenantCustomizationsToUpdateInCache));
        } catch (PersistenceEngineImplementationNotFoundException e) {
            LOGGER.info("Ran into a persistence implementation that does not support handling for {}", BucketType.TENANTS.name());
        }
        LOGGER.info("Received {} number of unique notifications. Prepared {} number of customizations from it",
            uniqueDefaultsConfigChangeNotificationsMap.size(), tenantCustomizationsToUpdateInCache.size());

        return tenantCustomizationsToUpdateInCache;
    }

    /**
     * Checks one stored tenant against every surviving operator-default notification, patching its
     * cached customizations in place and appending to the caller's list. The tenant id is used as
     * stored, without lowercasing.
     */
    @VisibleForTesting
    protected void prepareTenantCustomizationsListForCacheUpdate(@Nonnull final TenantsDto tenantsDto,
        @Nonnull final Map<String, DefaultConfigChangeNotification> uniqueDefaultsConfigChangeNotificationsMap,
        @Nonnull final List<Pair<String, TenantCustomizations>> tenantCustomizationsToUpdateInCache) {

        String tenantId = tenantsDto.getTenantId();
        // Tenants with nothing cached are skipped, so the scan writes only to entries that already
        // exist.
        Optional<TenantCustomizations> tenantCustomizationsOptional = getTenantDataFromCache(tenantId);

        if (!tenantCustomizationsOptional.isPresent()) {
            LOGGER.info("Tenant customizations is not available to process operator default for tenant: {}", tenantId);
            return;
        }

        TenantCustomizations tenantCustomizations = tenantCustomizationsOptional.get();

        // A pair is appended for each applied attribute, so a tenant hit by two defaults appears
        // twice, both pairs pointing at the same object. The update step then writes that final
        // object twice.
        for (Map.Entry<String, DefaultConfigChangeNotification> uniqueDefaultsConfigChangeNotificationsMapEntry :
            uniqueDefaultsConfigChangeNotificationsMap.entrySet()) {

            DefaultConfigChangeNotification defaultConfigChangeNotification = uniqueDefaultsConfigChangeNotificationsMapEntry.getValue();
            String configAttribute = defaultConfigChangeNotification.getConfigAttribute();
            TenantCustomizationMetadata tenantCustomizationMetadata =
                tenantCustomizations.getTenantCustomizationMetadata(configAttribute);

            // A missing metadata entry means this attribute is not tracked for the tenant, so no
            // default is applied for it.
            if (tenantCustomizationMetadata == null) {
                LOGGER.info("Tenant customizations metadata is not available to process operator default for tenant: {}, config attribute: {}",
                    tenantId, configAttribute);
                continue;
            }

            // Only attributes still marked as operator default are overwritten, so a value the
            // tenant admin has set explicitly survives a change to the operator default.
            if (tenantCustomizationMetadata.isOperatorDefault()
                && tenantCustomizationsUtil.isUpdateNeeded(tenantCustomizations, defaultConfigChangeNotification)) {
                LOGGER.info("Tenant customizations is being updated to process operator default for tenant: {}, config attribute: {}",
                    tenantId, configAttribute);
                TenantConfigChangeNotification tenantConfigChangeNotification =
                    new TenantConfigChangeNotification(tenantId, defaultConfigChangeNotification);
                // This is always true here because of the check above; it keeps the attribute
                // marked as an operator default after the patch.
                tenantConfigChangeNotification.setOperatorDefault(tenantCustomizationMetadata.isOperatorDefault());
                tenantCustomizationsUtil.setNotificationInTenantCustomizations(tenantConfigChangeNotification, tenantCustomizations);
                tenantCustomizationsToUpdateInCache.add(new ImmutablePair<>(tenantId, tenantCustomizations));
            }
        }
    }

    /**
     * Returns a TenantCustomizations deserialized from the cached bytes. Callers mutate that
     * object locally, and changes reach the cache only when
     * updateProcessedTenantCustomizationNotificationsInCache writes it back. A cache miss yields
     * an empty Optional.
     */
    @Nonnull
    private Optional<TenantCustomizations> getTenantDataFromCache(final String tenantId) {
        return cacheEngineClient.getData(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantId)
                .map(eucCacheable -> {
                    LOGGER.debug("Retrieved cached tenant customizations for tenantId: {}", tenantId);
                    return Optional.of(JsonUtils.convertFromJsonBytes(
                            eucCacheable.getDecodedAndDecompressedCachedData(), TenantCustomizations.class));
                }).orElseGet(Optional::empty);
    }

    /**
     * The returned future is discarded. Failures for each tenant are caught and logged inside
     * removeTenantAdaptersCache, so nothing is reported back to the handler.
     */
    private void removeTenantAdaptersCacheAsync(@Nonnull final Set<String> tenants) {
        CompletableFuture.runAsync(
                () -> removeTenantAdaptersCache(tenants),
                executorService);
    }

    /**
     * Writes each pair under the cache's per-tenant lock. If writing fails after the lock is
     * taken, the entry is removed while the lock is still held. If taking the lock itself fails,
     * lockAndRemoveData is used instead, so the entry is not left partly written.
     */
    @VisibleForTesting
    protected void updateProcessedTenantCustomizationNotificationsInCache(
        @Nonnull final List<Pair<String, TenantCustomizations>> tenantCustomizationsToUpdateInCache) {
        // Declared outside the loop so the catch and finally blocks, and the closing log line, can
        // see the current tenant id.
        String tenantId = null;
        boolean gotLock = false;

        LOGGER.info("Begin updating tenant customizations in cache");
        for (Pair<String, TenantCustomizations> tenantCustomizationPairEntry : tenantCustomizationsToUpdateInCache) {
            // Reset on each pass so a lock taken for the previous tenant is never unlocked again
            // for this one.
            gotLock = false;
            try {
                tenantId = tenantCustomizationPairEntry.getLeft();
                // Taking the lock before putData serializes this write with any other writer that
                // locks the same tenant key.
                cacheEngineClient.lock(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantId);
                LOGGER.info("Successfully acquired lock to update tenant customizations for tenant id: {}", tenantId);
                gotLock = true;
                cacheEngineClient.putData(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantId,
                    new EucCacheValue.Builder().withCacheableData(tenantCustomizationPairEntry.getRight()).build(), cacheMaxAge);
            } catch (RuntimeException e) {
                LOGGER.info("Problem in updating tenant customizations for tenant id: {}", tenantId);
                // try to delete the corrupted data in cache, if lock was acquired.
                // lockAndRemoveData use lock, therefore it can be called safely.
                if (gotLock) {
                    cacheEngineClient.removeData(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantId);
                } else {
                    cacheEngineClient.lockAndRemoveData(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantId);
                }
            } finally {
                // Unlock happens only if the lock was actually taken, and it also runs after the
                // removal in the catch block.
                if (gotLock) {
                    cacheEngineClient.unlock(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantId);
                }
            }
        }
        // The tenant id logged here is the last one processed, or null when the list is empty.
        LOGGER.info("End updating tenant customizations in cache for tenant id: {}", tenantId);
    }

    /**
     * Removes each tenant's TENANT bucket entry on its own; one tenant's failure is logged and the
     * loop moves on to the rest.
     */
    @VisibleForTesting
    protected void removeTenantAdaptersCache(@Nonnull final Set<String> tenants) {
        tenants.stream().forEach(tenant -> {
            try {
                cacheEngineClient.lockAndRemoveData(CacheBucketType.TENANT, tenant);
            } catch (RuntimeException e) {
                LOGGER.error("Error while removing tenant adapters for tenant id: {}", tenant);
            }
        });
    }

    /**
     * A null id fails with IllegalArgumentException from Preconditions. Lowercasing matches the
     * keys the tenant-admin handler writes.
     */
    @Override
    public void clearTenantCustomizationsCache(String tenantId) {
        Preconditions.checkArgument(Objects.nonNull(tenantId), "Tenant Id is null");
        String tenantIdLowerCase = tenantId.toLowerCase();
        cacheEngineClient.lockAndRemoveData(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantIdLowerCase);
    }

    /**
     * Builds TenantCustomizationsWrapper from TenantCustomization.
     *
     * @param tenantAdapters       the adapters for this tenant
     * @return TenantCustomizationsWrapper
     */
    private TenantCustomizationsWrapper populateTenantCustomizationsWrapper(final TenantCustomizations tenantCustomizations,
                                                                            final TenantAdapters tenantAdapters,
                                                                            final UserContext userContext) {
        // Copies the customization fields into the builder one by one. The notifications flag is
        // the only value not taken from TenantCustomizations: it comes from
        // InAppNotificationService for these adapters and this user context.
        TenantCustomizationsWrapper.Builder builder = new TenantCustomizationsWrapper.Builder();

        builder.bookmarkRecommendedApps(tenantCustomizations.isBookmarkRecommendedApps());
        builder.customTabLabel(tenantCustomizations.getCustomTabLabel());
        builder.customTabPosition(tenantCustomizations.getCustomTabPosition());
        builder.customTabUrl(tenantCustomizations.getCustomTabUrl());

        builder.hideCustomTab(tenantCustomizations.isHideCustomTab());
        builder.hideBookmarksTab(tenantCustomizations.isHideBookmarksTab());
        builder.hideCatalogTab(tenantCustomizations.isHideCatalogTab());
        // hide the People tab if the tenant hides it, or People Search is off for this tenant or the user
        builder.hidePeopleTab(tenantCustomizations.isHidePeopleTab() ||
                !tenantCustomizations.isPeopleSearchEnabled() ||
                !userContext.isToggleEnabled(FeatureType.PEOPLESEARCH));
        builder.hideSupportTab(tenantCustomizations.isHideSupportTab());

        // Computed for each request from the adapters and the user context, so this flag is
        // independent of any cached customization values.
        builder.notificationsEnabled(
                inAppNotificationService.isNotificationEnabledForContext(tenantAdapters, userContext));

        builder.nativenavEnabled(tenantCustomizations.isNativenavEnabled());
        builder.suppressLaunchDialog(tenantCustomizations.getSuppressLaunchDialog());
        builder.termsOfUseApplicable(tenantCustomizations.isTermsOfUseApplicable());
        builder.useNonNPAPIForCitrixLaunch(tenantCustomizations.isUseNonNPAPIForCitrixLaunch());
        builder.orgTelemetryOptOut(tenantCustomizations.isOrgTelemetryOptOut());

        return builder.build();
    }
}
