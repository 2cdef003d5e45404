/*
 * Stores, reads and validates per-tenant feature customizations, and builds the flag map that the
 * end-user UI receives. Saved customizations live as JSON in the persistence engine's
 * FEATURE_CUSTOMIZATIONS bucket, keyed by tenant alone. Each add, update or delete also updates or
 * clears the matching entry in the customizations cache. Reads go through that cache with
 * getFeatureCustomizations as the loader, and stored entries are laid over
 * DEFAULT_FEATURE_CUSTOMIZATIONS. The end-user map merges flags from tenantCustomizationsService
 * with these stored entries, turns off entries that fail the toggle and workspace support checks,
 * and adds a derived approval-notifications flag last.
 */
package com.vmware.endusercatalog.api.service.impl;

import static com.vmware.endusercatalog.api.service.impl.DefaultFeatureCustomizationsProvider.DEFAULT_FEATURE_CUSTOMIZATIONS;
import static com.vmware.endusercatalog.domain.FeatureCustomizationType.FEATURE_TYPE_TO_FEATURE_TOGGLE_MAP;
import static com.vmware.endusercatalog.domain.FeatureCustomizationType.HUB_BROWSER;
import static com.vmware.endusercatalog.domain.FeatureCustomizationType.IN_APP_NOTIFICATIONS;
import static com.vmware.endusercatalog.domain.FeatureCustomizationType.PEOPLE_SEARCH;
import static com.vmware.endusercatalog.domain.FeatureCustomizationType.VIDM_DEPENDENT_FEATURES;
import static com.vmware.endusercatalog.utils.JsonUtils.convertFromJson;
import static com.vmware.endusercatalog.utils.JsonUtils.convertToJson;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.exception.FeatureCustomizationsExistException;
import com.vmware.endusercatalog.api.service.TenantCustomizationsService;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.EndUserUIFeatureCustomizations;
import com.vmware.endusercatalog.domain.FeatureCustomization;
import com.vmware.endusercatalog.domain.FeatureCustomizationType;
import com.vmware.endusercatalog.domain.FeatureCustomizations;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.TenantCustomizationsWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.repositories.DatabaseException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring injects the collaborators by field, with qualifiers choosing the persistenceEngine and
 * workspaceAdapter beans.
 */
@Service
public class FeatureCustomizationsService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureCustomizationsService.class);
    /**
     * Feature customizations apply to the whole tenant, so every persistence call passes this null
     * user id instead of a user.
     */
    private static final String NO_GREENBOX_USER_ID = null;
    private static final String INVALID_TENANT_ID_MSG = "tenant id can't be null";
    /**
     * Version stamped on every PersistenceDataHolder this class writes.
     */
    private static final Long PERSISTENCE_VERSION = 1L;
    private static final boolean ENABLED = true;
    private static final boolean DO_NOT_REFRESH_CACHE = false;
    /**
     * Key under which getFeatureCustomizationsForEndUserUI places the derived
     * approval-notifications entry, overwriting any entry already stored under that name.
     */
    public static final String APPROVAL_NOTIFICATIONS_ENABLED_KEY = "approvalNotificationsEnabled";
    /**
     * Configuration key inside the HUB_BROWSER customization; its currently stored value decides
     * whether validateHubBrowserSettings constrains incoming requests.
     */
    public static final String HUB_BROWSER_CONFIGURABLE = "configurable";
    /**
     * Configuration key that addInAppNotificationConfiguration fills with "true" when a stored
     * IN_APP_NOTIFICATIONS entry lacks it.
     */
    private static final String SHOW_INTRODUCTION_PAGE_KEY = "showIntroductionPage";

    @Autowired
    @Qualifier("persistenceEngine") private PersistenceEngine persistenceEngine;

    @Autowired
    @Qualifier("workspaceAdapter") private ResourceAdapter workspaceAdapter;

    @Autowired
    private TogglesService togglesService;

    @Autowired
    private TenantCustomizationsService tenantCustomizationsService;

    @Autowired
    private CustomizationsCacheService customizationsCacheService;

    /**
     * Reads the persistence engine directly, not the cache, and is the loader passed to the cache
     * by the other read paths. A stored record is parsed and laid over the defaults, and no record
     * gives a copy of the defaults. A null tenant id throws IllegalArgumentException before any
     * lookup.
     */
    public FeatureCustomizations getFeatureCustomizations(@Nonnull String tenantId) {
        Preconditions.checkArgument(nonNull(tenantId), INVALID_TENANT_ID_MSG);

        // Retrieve from db
        Optional<PersistenceDataHolder> featureCustomizationsOptional =
                persistenceEngine.get(
                        BucketType.FEATURE_CUSTOMIZATIONS, tenantId, NO_GREENBOX_USER_ID);

        // A record whose data is null makes the first map step empty, so that case also falls
        // through to the defaults.
        return featureCustomizationsOptional
                .map(PersistenceDataHolder::getData)
                .map(featureCustomizationsJson ->
                        getPersistedCustomizationsOverlaidOnDefaultCustomizations(
                                tenantId,
                                featureCustomizationsJson))
                .orElseGet(() -> getDefaultCustomizations(tenantId));
    }

    /**
     * Creates the tenant's first record and throws FeatureCustomizationsExistException if one is
     * already found, so replacing a record must go through setFeatureCustomizations. Validation
     * runs before the existence check, so a bad request fails with IllegalArgumentException even
     * when a record exists. The cache is updated only after the database add returns, and it is
     * handed the request object as given, not the form overlaid on defaults.
     */
    public void addFeatureCustomizations(
            @Nonnull String tenantId,
            FeatureCustomizations featureCustomizations) {

        validateForAddOrUpdateFeatureCustomizations(tenantId, featureCustomizations);

        persistenceEngine.get(BucketType.FEATURE_CUSTOMIZATIONS, tenantId, NO_GREENBOX_USER_ID)
                .ifPresent(persistenceDataHolder -> {
                    throw new FeatureCustomizationsExistException();
                });

        PersistenceDataHolder persistenceDataHolder =
                preparePersistenceDataHolderForFeatureCustomizations(
                        featureCustomizations);

        // Add it:
        persistenceEngine.add(
                BucketType.FEATURE_CUSTOMIZATIONS,
                tenantId,
                NO_GREENBOX_USER_ID,
                persistenceDataHolder);
        LOGGER.info("Added feature customizations {} for tenant {}.",
                featureCustomizations,
                tenantId);

        customizationsCacheService.updateCustomizationsInCache(
                tenantId,
                CacheBucketType.FEATURE_CUSTOMIZATIONS,
                featureCustomizations);
    }

    /**
     * Upserts the record. An existing record is replaced whole by the request, with no merge of
     * individual entries, and the cache is updated. With no record, the call goes to
     * addFeatureCustomizations, which validates again and reads the database a second time.
     */
    public void setFeatureCustomizations(
            @Nonnull String tenantId,
            FeatureCustomizations featureCustomizations) {

        validateForAddOrUpdateFeatureCustomizations(tenantId, featureCustomizations);

        Optional<PersistenceDataHolder> featureCustomizationsOptional =
                persistenceEngine.get(BucketType.FEATURE_CUSTOMIZATIONS, tenantId, NO_GREENBOX_USER_ID);

        if (featureCustomizationsOptional.isPresent()) {
            // The previous JSON is kept only so the log line can show the before and after states.
            String persistedFeatureCustomizationsJson = featureCustomizationsOptional.get().getData();

            PersistenceDataHolder persistenceDataHolder =
                    preparePersistenceDataHolderForFeatureCustomizations(
                            featureCustomizations);

            // Update it:
            persistenceEngine.update(
                    BucketType.FEATURE_CUSTOMIZATIONS,
                    tenantId,
                    NO_GREENBOX_USER_ID,
                    persistenceDataHolder);
            LOGGER.info("Updated feature customizations for tenant {}: Before update: {}, After update: {}.",
                    tenantId,
                    persistedFeatureCustomizationsJson,
                    convertToJson(featureCustomizations));

            customizationsCacheService.updateCustomizationsInCache(
                    tenantId,
                    CacheBucketType.FEATURE_CUSTOMIZATIONS,
                    featureCustomizations);
        } else {
            LOGGER.info("Saving feature customizations {} for first time for tenant {}.",
                    featureCustomizations,
                    tenantId);

            // Add it:
            this.addFeatureCustomizations(tenantId, featureCustomizations);
        }
    }

    /**
     * For a tenant with no record, nothing is deleted from the database, but the cache entry is
     * removed in both cases.
     */
    public void deleteFeatureCustomizations(@Nonnull String tenantId) {
        Preconditions.checkArgument(nonNull(tenantId), INVALID_TENANT_ID_MSG);

        Optional<PersistenceDataHolder> featureCustomizationsOptional = persistenceEngine.get(BucketType.FEATURE_CUSTOMIZATIONS, tenantId, NO_GREENBOX_USER_ID);
        featureCustomizationsOptional
                .ifPresent(persistenceDataHolder -> persistenceEngine.delete(BucketType.FEATURE_CUSTOMIZATIONS, tenantId, NO_GREENBOX_USER_ID));

        customizationsCacheService.removeCustomizationsFromCache(
                tenantId,
                CacheBucketType.FEATURE_CUSTOMIZATIONS);
    }

    /**
     * Builds the end-user map in three layers. First come string-keyed flags from the tenant
     * customization details. Stored feature customizations, keyed by enum name, come next and
     * replace any IDM entry with the same name. The approval-notifications entry is added last.
     * refreshCache is passed to both the tenant-details lookup and the feature cache read.
     */
    public EndUserUIFeatureCustomizations getFeatureCustomizationsForEndUserUI(@Nonnull TenantAdapters tenantAdapters, @Nonnull UserContext userContext, final String userAgentHeader, boolean refreshCache) {
        TenantCustomizationsWrapper tenantCustomizationsWrapper = tenantCustomizationsService.getTenantCustomizationDetails(
                userContext,
                tenantAdapters,
                refreshCache,
                userAgentHeader);

        // transform returns a new HashMap, so the putAll and put below can modify it.
        Map<String, FeatureCustomization> endUserUIFeatureCustomizationsMapFromIDM = transform(tenantCustomizationsWrapper);

        FeatureCustomizations featureCustomizationsFromLocalPersistence =
                getCachedFeatureCustomizationsOverlaidOnDefaultCustomizations(tenantAdapters.getTenantId(), refreshCache);
        // Entries for features that are unsupported for this tenant arrive here already replaced
        // by disabled ones.
        Map<String, FeatureCustomization> endUserUIFeatureCustomizationsMapFromLocalPersistence =
                transformPersistedFeatureCustomizationsForEndUser(tenantAdapters, featureCustomizationsFromLocalPersistence);

        endUserUIFeatureCustomizationsMapFromIDM.putAll(endUserUIFeatureCustomizationsMapFromLocalPersistence);
        // Computed from the local map, so it sees IN_APP_NOTIFICATIONS after the support check.
        // For example, an enabled stored entry that failed isFeatureSupported was replaced by a
        // disabled one, so this entry is disabled too.
        endUserUIFeatureCustomizationsMapFromIDM.put(APPROVAL_NOTIFICATIONS_ENABLED_KEY, getApprovalNotificationsCustomization(tenantAdapters, endUserUIFeatureCustomizationsMapFromLocalPersistence));

        return EndUserUIFeatureCustomizations.builder().featureCustomizationMap(endUserUIFeatureCustomizationsMapFromIDM).build();
    }

    /**
     * Both conditions must hold. Support is checked first, so the stored customization is read
     * only for supported features. A type that is absent from the overlaid map counts as disabled.
     */
    public boolean isFeatureEnabled(TenantAdapters tenantAdapters, FeatureCustomizationType featureCustomizationType) {
        return isFeatureSupported(tenantAdapters, featureCustomizationType) && isFeatureCustomizationEnabled(tenantAdapters.getTenantId(), featureCustomizationType);
    }

    private boolean isFeatureCustomizationEnabled(String tenantId, FeatureCustomizationType featureCustomizationType) {
        return getCachedFeatureCustomizationsOverlaidOnDefaultCustomizations(tenantId, DO_NOT_REFRESH_CACHE)
                .getFeatureCustomizationMap()
                .getOrDefault(featureCustomizationType, aFeatureCustomization(false))
                .isEnabled();
    }

    /**
     * Asks the workspace adapter for the tenant's customizations without forcing a refresh; an
     * empty result counts as not configured.
     */
    private boolean isFeatureConfiguredInVidm(TenantAdapters tenantAdapters, FeatureCustomizationType featureCustomizationType) {
        boolean refreshCache = false;
        WorkspaceAdapterAttributes wsAdapterAttributes =
                tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class);

        return workspaceAdapter.getTenantCustomizations(wsAdapterAttributes, tenantAdapters.getTenantId(), refreshCache)
                .map(tenantCustomizations -> isFeatureEnabledInVidm(tenantCustomizations, featureCustomizationType))
                .orElse(Boolean.FALSE);
    }

    /**
     * Only PEOPLE_SEARCH and IN_APP_NOTIFICATIONS are recognised here. The first follows the
     * tenant's people-search flag, and the second is true whenever tenant customizations were
     * returned. Any other type gives false, which makes every other VIDM-dependent type
     * unsupported.
     */
    private boolean isFeatureEnabledInVidm(TenantCustomizations tenantCustomizations, FeatureCustomizationType featureCustomizationType) {
       boolean isFeatureEnabledInVidm = false;
        if (featureCustomizationType == PEOPLE_SEARCH) {
            isFeatureEnabledInVidm = tenantCustomizations.isPeopleSearchEnabled();
        } else if (featureCustomizationType == IN_APP_NOTIFICATIONS) {
            isFeatureEnabledInVidm = true;
        }
        return isFeatureEnabledInVidm;
    }

    /**
     * Keys the result by enum name for the UI and keeps each stored entry only if
     * isFeatureSupported passes. Otherwise a bare disabled entry replaces it, which drops its
     * configuration. isFeatureSupported may call the toggles service and the workspace adapter
     * once per entry.
     */
    private Map<String, FeatureCustomization> transformPersistedFeatureCustomizationsForEndUser(TenantAdapters tenantAdapters, FeatureCustomizations persistedFeatureCustomizations) {
        Map<String, FeatureCustomization> endUserFeatureCustomizations = new HashMap<>();
        persistedFeatureCustomizations.getFeatureCustomizationMap().forEach((featureType, persistedFeatureCustomization) -> {
            FeatureCustomization endUserFeatureCustomization;
            if (isFeatureSupported(tenantAdapters, featureType)) {
                // added FeatureCustomization as is in case of supported features
                endUserFeatureCustomization = persistedFeatureCustomization;
            } else {
                // changed FeatureCustomization to disabled in case of unsupported features
                endUserFeatureCustomization = aFeatureCustomization(Boolean.FALSE);
            }
            endUserFeatureCustomizations.put(featureType.name(), endUserFeatureCustomization);
        });
        return endUserFeatureCustomizations;
    }

    /**
     * A feature is supported when its toggle allows it and, if it is in VIDM_DEPENDENT_FEATURES,
     * the workspace is configured and the workspace adapter reports the feature. Because of
     * short-circuiting, the adapter is queried only for VIDM-dependent features on tenants with a
     * workspace, and the toggle is not consulted once the first part fails. For example, a
     * VIDM-dependent type on a tenant without a workspace is unsupported whatever its toggle says.
     */
    private boolean isFeatureSupported(TenantAdapters tenantAdapters, FeatureCustomizationType featureType) {
        return (!VIDM_DEPENDENT_FEATURES.contains(featureType) ||
                (tenantAdapters.isWorkspaceConfigured() && isFeatureConfiguredInVidm(tenantAdapters, featureType))) &&
                isFeatureToggleEnabled(tenantAdapters.getTenantId(), featureType);
    }

    /**
     * A type with no entry in FEATURE_TYPE_TO_FEATURE_TOGGLE_MAP is not gated by any toggle and
     * counts as enabled.
     */
    private boolean isFeatureToggleEnabled(String tenantId, FeatureCustomizationType featureType) {
        FeatureType featureToggle = FEATURE_TYPE_TO_FEATURE_TOGGLE_MAP.get(featureType);
        return Objects.isNull(featureToggle) || togglesService.isFeatureEnabled(tenantId, featureToggle);
    }

    /**
     * Maps the tenant customization details to fixed string keys. Only suppressLaunchDialog
     * carries configuration, and that entry is always disabled; every other entry is a plain flag
     * copied from the wrapper.
     */
    private Map<String, FeatureCustomization> transform(@Nonnull TenantCustomizationsWrapper tenantCustomizationsWrapper) {
         Map<String, FeatureCustomization> featureCustomizationMap = new HashMap<>();

         //Prepare suppress launch dialog configuration {name, enabled flag}
        Map<String, String> suppressLaunchDialogConfiguration = new HashMap<>();
        // A null suppress-launch-dialog map still yields the entry, with an empty configuration.
        if (tenantCustomizationsWrapper.getSuppressLaunchDialog() != null) {
            tenantCustomizationsWrapper.getSuppressLaunchDialog().forEach((key , booleanVal) -> {
                // Null flags are kept as null values rather than dropped, so the key still
                // appears: a key mapped to true becomes "true", and a key mapped to null stays
                // with a null value.
                String value = null;
                if (booleanVal != null) {
                    value = String.valueOf(booleanVal);
                }
                suppressLaunchDialogConfiguration.put(key.name(), value);
            });
        }

        featureCustomizationMap.put("suppressLaunchDialog", FeatureCustomization.builder().enabled(false).configuration(suppressLaunchDialogConfiguration).build());
        featureCustomizationMap.put("bookmarkRecommendedApps", aFeatureCustomization(tenantCustomizationsWrapper.isBookmarkRecommendedApps()));
        featureCustomizationMap.put("hideBookmarksTab", aFeatureCustomization(tenantCustomizationsWrapper.isHideBookmarksTab()));
        featureCustomizationMap.put("hideCatalogTab", aFeatureCustomization(tenantCustomizationsWrapper.isHideCatalogTab()));
        featureCustomizationMap.put("hideSupportTab", aFeatureCustomization(tenantCustomizationsWrapper.isHideSupportTab()));
        featureCustomizationMap.put("nativenavEnabled", aFeatureCustomization(tenantCustomizationsWrapper.isNativenavEnabled()));
        featureCustomizationMap.put("termsOfUseApplicable", aFeatureCustomization(tenantCustomizationsWrapper.isTermsOfUseApplicable()));
        featureCustomizationMap.put("useNonNPAPIForCitrixLaunch", aFeatureCustomization(tenantCustomizationsWrapper.isUseNonNPAPIForCitrixLaunch()));
        featureCustomizationMap.put("orgTelemetryOptOut", aFeatureCustomization(tenantCustomizationsWrapper.isOrgTelemetryOptOut()));

        return featureCustomizationMap;
    }

    /**
     *  Returns an enabled customization when
     *  InAppNotifications flag is enabled AND
     *  MobileFlows is configured for the tenant
     * @param tenantAdapters
     * @param endUserCustomizations
     * @return FeatureCustomization
     */
    private FeatureCustomization getApprovalNotificationsCustomization(TenantAdapters tenantAdapters, Map<String, FeatureCustomization> endUserCustomizations) {
        // An absent map or an absent IN_APP_NOTIFICATIONS entry also gives false, and the
        // mobile-flows check runs only for an enabled entry.
        boolean isApprovalNotificationsEnabled = Optional.ofNullable(endUserCustomizations)
                .map(featureCustomizations -> featureCustomizations.get(IN_APP_NOTIFICATIONS.name()))
                .map(notificationFeature -> !notificationFeature.isEnabled() ? false : tenantAdapters.isMobileFlowsConfigured())
                .orElse(Boolean.FALSE);
        return aFeatureCustomization(isApprovalNotificationsEnabled);
    }

    /**
     * Used wherever only the on/off state matters; no configuration is set on the builder.
     */
    private FeatureCustomization aFeatureCustomization(boolean enabled) {
        return FeatureCustomization.builder().enabled(enabled).build();
    }

    /**
     * Shared by add and set. A null tenant id or a null request throws IllegalArgumentException
     * before the hub browser rules are checked.
     */
    private void validateForAddOrUpdateFeatureCustomizations(@Nonnull String tenantId, FeatureCustomizations featureCustomizations) {
        Preconditions.checkArgument(nonNull(tenantId), INVALID_TENANT_ID_MSG);
        Preconditions.checkArgument(nonNull(featureCustomizations), "Feature customizations can't be null");
        validateHubBrowserSettings(tenantId, featureCustomizations);
    }

    /**
     * The rule comes from the tenant's current customizations, read through the cache with
     * getFeatureCustomizations as loader, not from the request. Nothing is checked when the
     * current HUB_BROWSER entry, its configuration or its configurable value is missing, or when
     * that value parses to true. Boolean.parseBoolean treats anything except a case-insensitive
     * "true" as false, so a stored "no" also triggers the checks.
     */
    private void validateHubBrowserSettings(@Nonnull String tenantId, FeatureCustomizations featureCustomizations) {

        // If hub browser settings are non-configurable,
        // feature customization must have 'enabled' set to 'true'
        // and configurable set to 'false'
        Optional.ofNullable(
                customizationsCacheService.getCustomizationsThroughCache(
                        tenantId,
                        CacheBucketType.FEATURE_CUSTOMIZATIONS,
                        this::getFeatureCustomizations,
                        FeatureCustomizations.class,
                        DO_NOT_REFRESH_CACHE))
                .map(FeatureCustomizations::getFeatureCustomizationMap)
                .map(customizationMap -> customizationMap.get(HUB_BROWSER))
                .map(FeatureCustomization::getConfiguration)
                .map(configuration -> configuration.get(HUB_BROWSER_CONFIGURABLE))
                .map(Boolean::parseBoolean)
                .filter(configurable -> !configurable)
                .ifPresent(configurable -> {
                    // Each check below throws IllegalArgumentException on failure, and they run in
                    // order, so the first missing piece decides the message.
                    FeatureCustomization featureCustomization = featureCustomizations.getFeatureCustomizationMap().get(HUB_BROWSER);
                    Preconditions.checkArgument(
                            nonNull(featureCustomization),
                            "FeatureCustomization request must contain %s",
                            HUB_BROWSER);
                    Preconditions.checkArgument(
                            nonNull(featureCustomization.getConfiguration()),
                            "FeatureCustomization request must contain configuration for %s",
                            HUB_BROWSER);
                    Preconditions.checkArgument(
                            nonNull(featureCustomization.getConfiguration().get(HUB_BROWSER_CONFIGURABLE)),
                            "FeatureCustomization configuration must contain %s",
                            HUB_BROWSER_CONFIGURABLE);
                    Preconditions.checkArgument(
                            featureCustomization.isEnabled(),
                            "FeatureCustomization %s must be enabled",
                            HUB_BROWSER);
                    // Compares against the exact string "false", so a request value of "FALSE" is
                    // rejected even though parseBoolean would read it as false.
                    Preconditions.checkArgument(
                            featureCustomization.getConfiguration().get(HUB_BROWSER_CONFIGURABLE).equals(FALSE.toString()),
                            "FeatureCustomization %s must not be configurable",
                            HUB_BROWSER);
                });
    }

    /**
     * Serialises the whole request to JSON, so a save replaces every stored entry, and stamps it
     * with PERSISTENCE_VERSION.
     */
    private PersistenceDataHolder preparePersistenceDataHolderForFeatureCustomizations(
            FeatureCustomizations featureCustomizations) {
        String featureCustomizationsData = convertToJson(featureCustomizations);
        return new PersistenceDataHolder(
                featureCustomizationsData,
                PERSISTENCE_VERSION);
    }

    /**
     * If the JSON parses to null or to an empty map, overlayDefaultCustomizations returns the
     * plain defaults.
     */
    private FeatureCustomizations getPersistedCustomizationsOverlaidOnDefaultCustomizations(
            String tenantId,
            String persistedCustomizationsJson) {
        FeatureCustomizations persistedCustomizations =
                convertFromJson(persistedCustomizationsJson, FeatureCustomizations.class);
        return overlayDefaultCustomizations(
                tenantId,
                persistedCustomizations);
    }

    /**
     * Used by the end-user read paths. When reading through the cache throws DatabaseException, it
     * returns a map in which every FeatureCustomizationType is disabled, instead of the defaults,
     * so callers get all features off rather than an exception.
     */
    private FeatureCustomizations getCachedFeatureCustomizationsOverlaidOnDefaultCustomizations(
            String tenantId,
            boolean refreshCache) {

        try {
            FeatureCustomizations persistedCustomizations = customizationsCacheService.getCustomizationsThroughCache(
                    tenantId,
                    CacheBucketType.FEATURE_CUSTOMIZATIONS,
                    this::getFeatureCustomizations,
                    FeatureCustomizations.class,
                    refreshCache);

            return overlayDefaultCustomizations(
                    tenantId,
                    persistedCustomizations);
        }
        catch (DatabaseException e) {
           LOGGER.error("Database unavailable for tenant {}, returning default all disabled featureCustomizations for logged-in user", tenantId);
           // The fallback map is unmodifiable and rebuilt on each failure. This method does not
           // overlay it on the defaults or put it in the cache.
           Map<FeatureCustomizationType, FeatureCustomization> featureCustomizationMap = Collections.unmodifiableMap(Arrays.stream(FeatureCustomizationType.values())
                    .collect(Collectors.toMap(Function.identity(), featureType -> FeatureCustomization.builder().enabled(false).build())));
           return FeatureCustomizations.builder().featureCustomizationMap(featureCustomizationMap).build();
        }
    }

    /**
     * For each type, a stored entry wins over the default, and defaults fill in types that were
     * never stored. For example, if the defaults hold HUB_BROWSER and PEOPLE_SEARCH and only
     * PEOPLE_SEARCH was stored, the result has the stored PEOPLE_SEARCH and the default
     * HUB_BROWSER. A null object, or a null or empty map, yields the plain defaults.
     */
    private FeatureCustomizations overlayDefaultCustomizations(
            String tenantId,
            FeatureCustomizations persistedCustomizations) {

        if (isNull(persistedCustomizations)) {
            return getDefaultCustomizations(tenantId);
        }

        Map<FeatureCustomizationType, FeatureCustomization> persistedCustomizationsMap =
                persistedCustomizations.getFeatureCustomizationMap();
        if (isNull(persistedCustomizationsMap) || persistedCustomizationsMap.isEmpty()) {
            return getDefaultCustomizations(tenantId);
        } else {
            Map<FeatureCustomizationType, FeatureCustomization> defaultCustomizationsMap =
                    new HashMap<>(DEFAULT_FEATURE_CUSTOMIZATIONS);
            // Runs before the merge so that putAll copies the patched IN_APP_NOTIFICATIONS entry.
            // It writes into the persisted map itself, so that map must accept put.
            addInAppNotificationConfiguration(
                    persistedCustomizationsMap.get(IN_APP_NOTIFICATIONS),
                    persistedCustomizationsMap);
            defaultCustomizationsMap.putAll(persistedCustomizationsMap);
            // The guard avoids two JSON serialisations when debug logging is off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Feature customizations got overlaid. Before overlay: {}. After overlay: {}",
                       convertToJson(persistedCustomizationsMap),
                       convertToJson(defaultCustomizationsMap));
            }
            return FeatureCustomizations.builder().featureCustomizationMap(defaultCustomizationsMap).build();
        }
    }

    /**
     * Backfills showIntroductionPage as "true" for a stored IN_APP_NOTIFICATIONS entry that lacks
     * it, keeping the entry's enabled flag. An absent entry stays absent, and an explicitly stored
     * value is kept. An existing configuration map gets the key added in place before it is reused
     * in the new entry.
     */
    private void addInAppNotificationConfiguration(
            FeatureCustomization inAppNotificationCustomization,
            Map<FeatureCustomizationType, FeatureCustomization> persistedCustomizationsMap) {

        if (isConfigurationMissing(SHOW_INTRODUCTION_PAGE_KEY, inAppNotificationCustomization)) {
            Map<String, String> inAppNotificationConfiguration = Optional.ofNullable(inAppNotificationCustomization.getConfiguration()).orElseGet(HashMap::new);
            inAppNotificationConfiguration.put(SHOW_INTRODUCTION_PAGE_KEY, TRUE.toString());
            FeatureCustomization featureCustomization = FeatureCustomization.builder()
                .enabled(inAppNotificationCustomization.isEnabled())
                .configuration(inAppNotificationConfiguration)
                .build();
            persistedCustomizationsMap.put(IN_APP_NOTIFICATIONS, featureCustomization);
        }
    }

    /**
     * Copies the shared defaults into a new HashMap so that later puts on the result do not change
     * DEFAULT_FEATURE_CUSTOMIZATIONS; the entry objects themselves are still shared.
     */
    private FeatureCustomizations getDefaultCustomizations(String tenantId) {
        LOGGER.info(
                "Feature customizations not yet stored for tenant {}. Therefore, returning the default values applicable for the tenant.",
                tenantId);
        Map<FeatureCustomizationType, FeatureCustomization> defaultFeatureCustomizations =
                new HashMap<>(DEFAULT_FEATURE_CUSTOMIZATIONS);
        return FeatureCustomizations.builder().featureCustomizationMap(defaultFeatureCustomizations).build();
    }

    private boolean isConfigurationMissing(String key, FeatureCustomization featureCustomization) {
        // True only when the customization exists and its configuration is null or lacks the key;
        // a null customization gives false.
        return Objects.nonNull(featureCustomization) && (Objects.isNull(featureCustomization.getConfiguration()) || !featureCustomization.getConfiguration().containsKey(key));
    }
}
