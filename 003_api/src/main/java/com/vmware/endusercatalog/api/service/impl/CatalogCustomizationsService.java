/*
 * Stores, reads and shapes catalog customizations that apply to a whole tenant. They are saved as
 * JSON in the catalog configurations bucket, keyed by tenant id with a null user id. A
 * customization cache is updated after each add or update and cleared after each delete. Reads
 * parse the saved JSON and append any bundled default customization whose name is missing, or they
 * return the bundled defaults when the tenant has nothing saved. The admin view fetches the app
 * catalog to add entity details and report values whose apps or categories the catalog lacks. The
 * login-user view reads through the cache, may clear promotion values, removes configuration and
 * keeps only values the user is entitled to.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.endusercatalog.api.exception.CatalogCustomizationsExistsException;
import com.vmware.endusercatalog.api.exception.CustomizationStatusBadRequestException;
import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.AppCatalogItem;
import com.vmware.endusercatalog.domain.AppCatalogResponseStatus;
import com.vmware.endusercatalog.domain.AppCatalogWrapper;
import com.vmware.endusercatalog.domain.AppCategory;
import com.vmware.endusercatalog.domain.AppCustomizationEntityDetails;
import com.vmware.endusercatalog.domain.CatalogCustomization;
import com.vmware.endusercatalog.domain.CatalogCustomizations;
import com.vmware.endusercatalog.domain.CategoryCustomizationEntityDetails;
import com.vmware.endusercatalog.domain.CompositeCatalogCustomizations;
import com.vmware.endusercatalog.domain.ConfigurationValue;
import com.vmware.endusercatalog.domain.CustomizationEntityDetails;
import com.vmware.endusercatalog.domain.CustomizationEntityType;
import com.vmware.endusercatalog.domain.CustomizationErrorDetails;
import com.vmware.endusercatalog.domain.CustomizationStatus;
import com.vmware.endusercatalog.domain.CustomizationValue;
import com.vmware.endusercatalog.domain.PromotionsVisibility;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlement;
import com.vmware.endusercatalog.domain.UserEntitlementsWrapper;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.AppCatalogSearchFilter;
import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.Messages;
import com.vmware.endusercatalog.repositories.DatabaseException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Every read path below needs a non-empty customization list, which the bundled defaults are
 * expected to supply whenever a tenant has saved nothing.
 */
@Service
public class CatalogCustomizationsService {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(CatalogCustomizationsService.class);

  // Catalog configurations are stored per tenant, not per user.
  private static final String NO_GREENBOX_USER_ID = null;

  /**
   * Version stamp written into every PersistenceDataHolder built by
   * preparePersistenceDataHolderForCatalogCustomizations, on both add and update.
   */
  protected static final Long PERSISTENCE_VERSION = 1L;

  /**
   * Passed as the refresh flag of the cache read in getCachedCatalogCustomizations.
   */
  private static final boolean DO_NOT_REFRESH_CACHE = false;

  /**
   * Used as the IllegalArgumentException message when a null tenant id reaches a Preconditions
   * check.
   */
  private static final String INVALID_TENANT_ID_MSG = "tenant id can't be null";

  /**
   * Both composite builders check this with Preconditions, so a null or empty list there raises
   * IllegalArgumentException with this text.
   */
  private static final String INVALID_CUSTOMIZATION_LIST_MSG =
      "customization list can never be empty as there are always defaults";

  /**
   * Parsed again on every database failure in getCachedCatalogCustomizations, so each fallback
   * result is a new object.
   */
  private static final String DEFAULT_ALL_DISABLED_CATALOG_CUSTOMIZATIONS_FILE =
      "default-all-disabled-catalog-customizations-prod.json";

  private static final String DEFAULT_CATALOG_CUSTOMIZATIONS_PROD_FILE_NAME = "default-catalog-customizations-prod.json";

  /**
   * Parsed once when the class loads. The same instance is returned for tenants with nothing
   * saved, and its list supplies missing names during the overlay.
   */
  private static final CatalogCustomizations DEFAULT_CATALOG_CUSTOMIZATIONS_PROD =
      JsonUtils.convertFromJsonFile(DEFAULT_CATALOG_CUSTOMIZATIONS_PROD_FILE_NAME, CatalogCustomizations.class);

  /**
   * Customization name matched case-sensitively when finding promotions and clearing their values.
   */
  private static final String APP_PROMOTIONS = "Promotions";

  /**
   * Configuration value name inside the promotions customization, matched ignoring case.
   */
  private static final String PROMOTIONS_VISIBILITY_CONFIG_NAME = "Visibility";

  /**
   * Localized message keys. The app and category keys take the comma-joined missing aliases or
   * category ids as their parameter.
   */
  public static final String CUST_APPS_MISSING_ERR_MSG_KEY = "console.catalogCustomization.app.error";
  public static final String CUST_CATEGORIES_MISSING_ERR_MSG_KEY = "console.catalogCustomization.categories.error";
  public static final String CUST_CATALOG_ERROR_MSG_KEY = "console.catalogCustomization.catalog.error";

  @Autowired
  private EntitlementService entitlementService;

  @Autowired
  private TogglesService togglesService;

  @Autowired
  private AdminAppCatalogService adminAppCatalogService;

  @Autowired
  @Qualifier("persistenceEngine")
  private PersistenceEngine persistenceEngine;

  @Autowired
  private CustomizationsCacheService customizationsCacheService;

  @Autowired
  private Messages messages;

  /**
   * Reads the persistence engine directly through getCatalogCustomizations and skips the cache. A
   * DatabaseException is not caught here, unlike in the login-user path.
   */
  public CompositeCatalogCustomizations getCompositeCatalogCustomizations(
      @Nonnull TenantAdapters tenantAdapters, @Nonnull UserContext userContext) {
    CatalogCustomizations catalogCustomizations = getCatalogCustomizations(tenantAdapters.getTenantId());
    return prepareCompositeCatalogCustomizationsForAdmin(tenantAdapters, userContext, catalogCustomizations);
  }

  /**
   * userEntitlementMap may be null or empty. In that case entitlements are fetched later, but only
   * if at least one customization has values.
   */
  public CompositeCatalogCustomizations getCompositeCatalogCustomizationsForLoginUser(@Nonnull TenantAdapters tenantAdapters,
                                                                                      @Nonnull UserContext userContext,
                                                                                      Map<String, UserEntitlement> userEntitlementMap) {
    CatalogCustomizations catalogCustomizations = getCachedCatalogCustomizations(tenantAdapters.getTenantId());
    // Promotions are pruned before the composite is built. Cleared promotion values then count as
    // empty in hasAllValuesEmpty and never reach the entitlement filtering.
    if (userContext.isToggleEnabled(FeatureType.APP_PROMOTIONS_V2)) {
      applyPromotionsConfigurations(userContext, catalogCustomizations);
    }
    return prepareCompositeCatalogCustomizationsForLoginUser(userContext, tenantAdapters, catalogCustomizations,
        userEntitlementMap);
  }

  /**
   * Insert only: validates first, refuses a tenant that already has a record, writes the JSON,
   * then puts the object as submitted into the cache. The cache does not get the default overlay
   * that a database read would apply.
   */
  public void addCatalogCustomizations(@Nonnull String tenantId, CatalogCustomizations catalogCustomizations) {
    validateForAddOrUpdateCatalogCustomizations(tenantId, catalogCustomizations);
    persistenceEngine.get(BucketType.CATALOG_CONFIGURATIONS, tenantId, NO_GREENBOX_USER_ID)
        .ifPresent(persistenceDataHolder -> {
          // Throwing inside the ifPresent lambda stops the call before anything is written or
          // cached.
          throw new CatalogCustomizationsExistsException();
        });
    PersistenceDataHolder persistenceDataHolder = preparePersistenceDataHolderForCatalogCustomizations(
        catalogCustomizations);

    persistenceEngine.add(BucketType.CATALOG_CONFIGURATIONS, tenantId, NO_GREENBOX_USER_ID, persistenceDataHolder);
    LOGGER.info("Added catalog customizations {} for tenant {}.", catalogCustomizations, tenantId);
    // Runs only after persistenceEngine.add returns, so a failed write leaves the cache untouched.
    customizationsCacheService.updateCustomizationsInCache(tenantId, CacheBucketType.CATALOG_CUSTOMIZATIONS,
        catalogCustomizations);
  }

  /**
   * Upsert: validates first, delegates to addCatalogCustomizations when no record exists, and
   * otherwise replaces the stored JSON and then the cached entry.
   */
  public void setCatalogCustomizations(@Nonnull String tenantId, CatalogCustomizations catalogCustomizations) {
    validateForAddOrUpdateCatalogCustomizations(tenantId, catalogCustomizations);
    Optional<PersistenceDataHolder> catalogConfigurationsOptional =
        persistenceEngine.get(BucketType.CATALOG_CONFIGURATIONS, tenantId, NO_GREENBOX_USER_ID);
    if (!catalogConfigurationsOptional.isPresent()) {
      LOGGER.info("Saving catalog customizations {} for first time for tenant {}.", catalogCustomizations, tenantId);
      // The add path validates again and rereads the bucket. It throws
      // CatalogCustomizationsExistsException if a record appears between the two reads.
      addCatalogCustomizations(tenantId, catalogCustomizations);
      return;
    }

    // The previous JSON is kept only for the before/after log line below.
    String persistedCatalogConfigurationsJson = catalogConfigurationsOptional.get().getData();
    PersistenceDataHolder persistenceDataHolder = preparePersistenceDataHolderForCatalogCustomizations(
        catalogCustomizations);

    persistenceEngine.update(BucketType.CATALOG_CONFIGURATIONS, tenantId, NO_GREENBOX_USER_ID, persistenceDataHolder);
    LOGGER.info("Updated catalog customizations for tenant {}: Before update: {}, After update: {}.",
            tenantId, persistedCatalogConfigurationsJson, JsonUtils.convertToJson(catalogCustomizations));
    customizationsCacheService.updateCustomizationsInCache(tenantId, CacheBucketType.CATALOG_CUSTOMIZATIONS,
        catalogCustomizations);
  }

  /**
   * Deletes the stored record if one exists. The cache entry is removed in every case, even when
   * nothing was stored.
   */
  public void deleteCatalogCustomizations(@Nonnull String tenantId) {
    Preconditions.checkArgument(Objects.nonNull(tenantId), INVALID_TENANT_ID_MSG);
    persistenceEngine.get(BucketType.CATALOG_CONFIGURATIONS, tenantId, NO_GREENBOX_USER_ID)
        .ifPresent(persistenceDataHolder -> persistenceEngine.delete(BucketType.CATALOG_CONFIGURATIONS, tenantId, NO_GREENBOX_USER_ID));
    customizationsCacheService.removeCustomizationsFromCache(tenantId, CacheBucketType.CATALOG_CUSTOMIZATIONS);
  }

  /**
   * Indexes entitlements by app id. Collectors.toMap throws IllegalStateException if two
   * entitlements share an app id, and it does not accept null values.
   */
  static Map<String, UserEntitlement> prepareUserEntitlementMap(
      UserEntitlementsWrapper userEntitlementsWrapper) {
    return userEntitlementsWrapper.getEntitlements().stream()
        .collect(Collectors.toMap(UserEntitlement::getAppId, Function.identity()));
  }

  /**
   * Login-user read through the cache, with getCatalogCustomizations as the loader.
   */
  private CatalogCustomizations getCachedCatalogCustomizations(String tenantId) {
    try {
      return customizationsCacheService.getCustomizationsThroughCache(tenantId, CacheBucketType.CATALOG_CUSTOMIZATIONS,
          this::getCatalogCustomizations, CatalogCustomizations.class, DO_NOT_REFRESH_CACHE);
    } catch (DatabaseException e) {
      // A DatabaseException from the cache or the loader turns into the all-disabled defaults
      // instead of an error response.
      LOGGER.error("Database unavailable for tenant {}, returning default catalogCustomizations for logged-in user", tenantId);
      CatalogCustomizations catalogCustomizations = JsonUtils.convertFromJsonFile(
          DEFAULT_ALL_DISABLED_CATALOG_CUSTOMIZATIONS_FILE, CatalogCustomizations.class);
      // Both strip methods copy this flag into the result returned to the user.
      catalogCustomizations.setLoadFromDbFailed(true);
      return catalogCustomizations;
    }
  }

  /**
   * Returns the saved customizations overlaid on the defaults, or the shared default instance when
   * the bucket has no record. It is also the cache loader passed by
   * getCachedCatalogCustomizations.
   */
  private CatalogCustomizations getCatalogCustomizations(String tenantId) {
    Preconditions.checkArgument(Objects.nonNull(tenantId), INVALID_TENANT_ID_MSG);
    return persistenceEngine.get(BucketType.CATALOG_CONFIGURATIONS, tenantId, NO_GREENBOX_USER_ID)
        .map(PersistenceDataHolder::getData)
        .map(catalogCustomizationsJson -> getPersistedCatalogCustomizationsOverlaidOnDefaultCustomizations(tenantId, catalogCustomizationsJson))
        .orElseGet(() -> {
          LOGGER.info("Catalog configurations not available for tenant: {}", tenantId);
          // Returns the static instance itself, not a copy.
          return DEFAULT_CATALOG_CUSTOMIZATIONS_PROD;
        });
  }

  /**
   * A null tenant id or a null object fails with IllegalArgumentException. A null or empty list is
   * accepted. Otherwise every entry needs a status other than null or NEW. For example, entries
   * [A:NEW, B:null] throw CustomizationStatusBadRequestException naming A, because forEach stops
   * at the first entry that fails.
   */
  private void validateForAddOrUpdateCatalogCustomizations(@Nonnull String tenantId,
      CatalogCustomizations catalogCustomizations) {
    Preconditions.checkArgument(Objects.nonNull(tenantId), INVALID_TENANT_ID_MSG);
    Preconditions.checkArgument(Objects.nonNull(catalogCustomizations), "Catalog customizations can't be null");
    if (CollectionUtils.isEmpty(catalogCustomizations.getCatalogCustomizationList())) {
      return;
    }
    catalogCustomizations.getCatalogCustomizationList().forEach(catalogCustomization -> {
      // Comparing name() strings gives the same result as comparing the enum constants.
      if (Objects.isNull(catalogCustomization.getCustomizationStatus()) ||
          CustomizationStatus.NEW.name().equals(catalogCustomization.getCustomizationStatus().name())) {
        throw new CustomizationStatusBadRequestException(catalogCustomization.getName());
      }
    });
  }

  /**
   * Serializes the whole object to JSON and stamps it with PERSISTENCE_VERSION.
   */
  private PersistenceDataHolder preparePersistenceDataHolderForCatalogCustomizations(CatalogCustomizations catalogCustomizations) {
    String catalogCustomizationsData = JsonUtils.convertToJson(catalogCustomizations);
    return new PersistenceDataHolder(catalogCustomizationsData, PERSISTENCE_VERSION);
  }

  /**
   * Overlays the persisted customizations on the defaults: every default customization whose name is missing
   * from the persisted list is appended to it. Returns the defaults when nothing was persisted in the list.
   */
  private CatalogCustomizations getPersistedCatalogCustomizationsOverlaidOnDefaultCustomizations(@Nonnull String tenantId,
                                                                                                 @Nonnull String persistedCatalogCustomizationsJson) {
    CatalogCustomizations persistedCustomizations = JsonUtils.convertFromJson(persistedCatalogCustomizationsJson,
            CatalogCustomizations.class);
    // This list is the one inside persistedCustomizations, so appending to it changes the object
    // that is returned.
    List<CatalogCustomization> persistedCatalogCustomizationList = persistedCustomizations.getCatalogCustomizationList();
    if(Objects.isNull(persistedCatalogCustomizationList)) {
      LOGGER.info("Did not find catalog customizations for tenant {}. Returning defaults", tenantId);
      return CatalogCustomizations.builder()
              .catalogCustomizationList(Lists.newArrayList(DEFAULT_CATALOG_CUSTOMIZATIONS_PROD.getCatalogCustomizationList())).build();
    }
    // Size before the overlay, compared after the loop to decide whether to log.
    int persistedCatalogCustomizationListSizeBefore = persistedCatalogCustomizationList.size();
    // Saved names are looked up in a set, so each default costs one lookup. Example: saved [A,
    // Promotions] and defaults [A, B, Promotions] append only B, and the size goes from 2 to 3.
    Set<String> persistedCatalogCustomizationNames = persistedCatalogCustomizationList.stream()
            .map(CatalogCustomization::getName).collect(Collectors.toSet());
    DEFAULT_CATALOG_CUSTOMIZATIONS_PROD.getCatalogCustomizationList().forEach(catalogCustomization -> {
      if (!persistedCatalogCustomizationNames.contains(catalogCustomization.getName())) {
        // Appends the default object itself, not a copy.
        persistedCatalogCustomizationList.add(catalogCustomization); // NOSONAR s2276 - This wont hit NPE as we check above if its null
      }
    });
    // Log only if catalog customizations got overlayed.
    if(persistedCatalogCustomizationList.size() - persistedCatalogCustomizationListSizeBefore > 0) {
      LOGGER.info("Catalog customizations got overlayed. Before overlay: {}. After overlay: {}",
              persistedCatalogCustomizationsJson, JsonUtils.convertToJson(persistedCustomizations));
    }
    return persistedCustomizations;
  }

  /**
   * Builds the admin view from the full customizations, adding details for referenced apps and
   * categories, catalog-level error messages and per-customization missing-entity errors.
   */
  private CompositeCatalogCustomizations prepareCompositeCatalogCustomizationsForAdmin(
      TenantAdapters tenantAdapters, UserContext userContext, CatalogCustomizations catalogCustomizations) {
    Preconditions.checkArgument(!CollectionUtils.isEmpty(catalogCustomizations.getCatalogCustomizationList()),
        INVALID_CUSTOMIZATION_LIST_MSG);
    CompositeCatalogCustomizations.Builder compositeCatalogCustomizationsBuilder =
        CompositeCatalogCustomizations.builder().catalogCustomizations(catalogCustomizations);
    CustomizationErrorDetails.Builder customizationErrorDetailsBuilder = CustomizationErrorDetails.builder();
    List<CatalogCustomization> catalogCustomizationList = catalogCustomizations.getCatalogCustomizationList();
    Set<String> appEntityIds = getCustomizationEntityIds(CustomizationEntityType.APPLICATION,
        catalogCustomizationList);
    Set<String> categoryEntityIds = getCustomizationEntityIds(CustomizationEntityType.CATEGORY,
        catalogCustomizationList);
    Set<String> errorMessages = new HashSet<>();
    Map<String, AppCustomizationEntityDetails> appCustomizationEntityDetailsMap = Collections.emptyMap();
    Map<String, CategoryCustomizationEntityDetails> categoryCustomizationEntityDetailsMap = Collections.emptyMap();
    // The app catalog servers are contacted only when some value references a non-blank app or
    // category identifier. Otherwise both detail maps stay empty.
    if (!CollectionUtils.isEmpty(appEntityIds) || !CollectionUtils.isEmpty(categoryEntityIds)) {
      AppCatalogWrapper appCatalogWrapper = getAppCatalogWrapper(tenantAdapters, userContext, errorMessages);
      // A null wrapper means the catalog call threw LocalizationParamValueException. The maps then
      // stay empty, so every referenced app and category is later reported as missing.
      if (Objects.nonNull(appCatalogWrapper)) {
        appCustomizationEntityDetailsMap = getAppCustomizationEntityDetailsMap(appCatalogWrapper, appEntityIds);
        categoryCustomizationEntityDetailsMap = getCategoryCustomizationEntityDetailsMap(appCatalogWrapper,
            categoryEntityIds);
      }
    }

    if (!CollectionUtils.isEmpty(errorMessages)) {
      customizationErrorDetailsBuilder.errorMessages(errorMessages);
    }

    CustomizationEntityDetails customizationEntityDetails =
        CustomizationEntityDetails.builder()
            .appCustomizationEntityDetailsMap(appCustomizationEntityDetailsMap)
            .categoryCustomizationEntityDetailsMap(categoryCustomizationEntityDetailsMap).build();

    // Per-customization errors are computed against the detail maps, so an entity missing from the
    // catalog and a failed catalog call look the same here.
    Map<String, Set<String>> customizationErrorDetails =
        getCustomizationErrorDetails(catalogCustomizations, customizationEntityDetails);
    // The error flag is true when there is a catalog-level message, a per-customization error, or
    // both.
    customizationErrorDetailsBuilder.error(!CollectionUtils.isEmpty(errorMessages)
        || !CollectionUtils.isEmpty(customizationErrorDetails));
    if (!CollectionUtils.isEmpty(customizationErrorDetails)) {
      customizationErrorDetailsBuilder.customizationErrors(customizationErrorDetails);
    }

    return compositeCatalogCustomizationsBuilder.customizationEntityDetails(customizationEntityDetails)
        .customizationErrorDetails(customizationErrorDetailsBuilder.build())
        .build();
  }

  /**
   * Returns the catalog wrapper, or null when LocalizationParamValueException is thrown. A
   * non-SUCCESS status still returns the wrapper but adds the generic catalog error. A caught
   * exception adds its own message, or the generic one when that message is blank. Other
   * exceptions propagate.
   */
  private AppCatalogWrapper getAppCatalogWrapper(
      TenantAdapters tenantAdapters, UserContext userContext, Set<String> errorMessages) {
    AppCatalogWrapper appCatalogWrapper = null;
    try {
      appCatalogWrapper = getAppCatalogFromServers(tenantAdapters, userContext);
      if (AppCatalogResponseStatus.SUCCESS != appCatalogWrapper.getAppCatalogResponseStatus()) {
        errorMessages.add(messages.getErrorMessage(CUST_CATALOG_ERROR_MSG_KEY));
      }
    } catch (LocalizationParamValueException e) {
      LOGGER.warn("Could not get apps from catalog servers.", e);
      errorMessages.add(StringUtils.defaultIfBlank(e.getMessage(), messages.getErrorMessage(CUST_CATALOG_ERROR_MSG_KEY)));
    }
    return appCatalogWrapper;
  }

  /**
   * Maps each customization name to its error messages. Customizations with no values, or with
   * nothing missing, are left out. Example: values app "a1" (alias "Mail") and category "Finance",
   * with neither found, give {name: {app message with "Mail", category message with "Finance"}}.
   */
  private Map<String, Set<String>> getCustomizationErrorDetails(CatalogCustomizations catalogCustomizations,
      CustomizationEntityDetails customizationEntityDetails) {
    Map<String, Set<String>> customizationErrors = new HashMap<>();
    for (CatalogCustomization catalogCustomization : catalogCustomizations.getCatalogCustomizationList()) {
      List<CustomizationValue> customizationValues = catalogCustomization.getCustomizationValues();
      if (CollectionUtils.isEmpty(customizationValues)) {
        continue;
      }
      Set<String> missingAppDisplayAliases = getMissingAppDisplayAliases(customizationValues,
          customizationEntityDetails);
      Set<String> missingCategoryNames = getMissingCategoryNames(customizationValues,
          customizationEntityDetails);
      Set<String> errorMessages = new HashSet<>();
      if (!CollectionUtils.isEmpty(missingAppDisplayAliases)) {
        errorMessages.add(getMissingCustErrorMessage(CUST_APPS_MISSING_ERR_MSG_KEY, missingAppDisplayAliases));
      }
      if (!CollectionUtils.isEmpty(missingCategoryNames)) {
        errorMessages.add(getMissingCustErrorMessage(CUST_CATEGORIES_MISSING_ERR_MSG_KEY, missingCategoryNames));
      }
      if (!CollectionUtils.isEmpty(errorMessages)) {
        customizationErrors.put(catalogCustomization.getName(), errorMessages);
      }
    }
    return customizationErrors;
  }

  /**
   * The missing items are joined with commas, in the set's iteration order, which is not fixed.
   */
  private String getMissingCustErrorMessage(String key, Set<String> missingItems) {
    return messages.getErrorMessage(key, StringUtils.join(missingItems, ','));
  }

  /**
   * Reports display aliases, not ids, for application values whose identifier is not a key in the
   * app details map.
   */
  private Set<String> getMissingAppDisplayAliases(List<CustomizationValue> customizationValues,
      CustomizationEntityDetails customizationEntityDetails) {

    return customizationValues.stream()
        .filter(customizationValue -> CustomizationEntityType.APPLICATION ==
            customizationValue.getCustomizationEntityType() &&
            !customizationEntityDetails.getAppCustomizationEntityDetailsMap()
                .containsKey(customizationValue.getIdentifier()))
        .map(CustomizationValue::getDisplayAlias)
        .collect(Collectors.toSet());
  }

  /**
   * Reports identifiers for category values not in the category details map. The category detail
   * name is the identifier itself.
   */
  private Set<String> getMissingCategoryNames(List<CustomizationValue> customizationValues,
      CustomizationEntityDetails customizationEntityDetails) {
    return customizationValues.stream()
        .filter(customizationValue -> CustomizationEntityType.CATEGORY ==
            customizationValue.getCustomizationEntityType() &&
            !customizationEntityDetails.getCategoryCustomizationEntityDetailsMap()
                .containsKey(customizationValue.getIdentifier()))
        .map(CustomizationValue::getIdentifier)
        .collect(Collectors.toSet());
  }

  /**
   * Builds the user-facing view. Configuration is always removed, and values are kept only when
   * the user is entitled to the app or category.
   */
  private CompositeCatalogCustomizations prepareCompositeCatalogCustomizationsForLoginUser(@Nonnull UserContext userContext,
                                                                                           @Nonnull TenantAdapters tenantAdapters,
                                                                                           @Nonnull CatalogCustomizations catalogCustomizations,
                                                                                           Map<String, UserEntitlement> userEntitlementMap) {
    CompositeCatalogCustomizations.Builder compositeCatalogCustomizationsBuilder = CompositeCatalogCustomizations.builder();
    Preconditions.checkArgument(!CollectionUtils.isEmpty(catalogCustomizations.getCatalogCustomizationList()),
        INVALID_CUSTOMIZATION_LIST_MSG);

    // Skip the entitlement lookups when no customization has any values.
    if (hasAllValuesEmpty(catalogCustomizations)) {
      // This early result has no entity details and needs no entitlement service calls.
      return compositeCatalogCustomizationsBuilder
          .catalogCustomizations(stripConfiguration(catalogCustomizations)).build();
    }

    Map<String, UserEntitlement> userEntitlementMapPrepared = userEntitlementMap;
    // A non-empty map from the caller is used as is. Otherwise entitlements are fetched with an
    // empty search filter and indexed by app id.
    if (CollectionUtils.isEmpty(userEntitlementMapPrepared)) {
      UserEntitlementsWrapper userEntitlementsWrapper =
          entitlementService.getEntitlements(userContext, tenantAdapters, new SearchFilter.Builder().build());
      userEntitlementMapPrepared = prepareUserEntitlementMap(userEntitlementsWrapper);
    }

    // Entitled categories are fetched on every call that reaches this point. A null or empty
    // result becomes an empty set of names.
    Set<AppCategory> appCategories = entitlementService.getEntitledCategories(userContext, tenantAdapters);
    Set<String> entitledCategoryNames = prepareUserEntitledCategories(appCategories);
    if (!CollectionUtils.isEmpty(appCategories)) {
      entitledCategoryNames = appCategories.stream().map(AppCategory::getCategoryName).collect(Collectors.toSet());
    }

    // Entity details are derived from the filtered customizations, so they cover only entitled
    // apps and categories.
    CatalogCustomizations filteredCatalogCustomizations = stripConfigurationAndCustomizationValues(
        userEntitlementMapPrepared, entitledCategoryNames, catalogCustomizations);
    compositeCatalogCustomizationsBuilder.catalogCustomizations(filteredCatalogCustomizations);
    return compositeCatalogCustomizationsBuilder
        .customizationEntityDetails(getCustomizationEntityDetails(filteredCatalogCustomizations, userEntitlementMapPrepared)).build();
  }

  /**
   * True when every customization has null or empty values. It would also be true for an empty
   * list, but the caller's precondition has already ruled that out.
   */
  private boolean hasAllValuesEmpty(CatalogCustomizations catalogCustomizations) {
    return catalogCustomizations.getCatalogCustomizationList()
        .stream()
        .allMatch(catalogCustomization -> CollectionUtils.isEmpty(catalogCustomization.getCustomizationValues()));
  }

  /**
   * Maps categories to their names, returning a new empty set for a null or empty input.
   */
  private Set<String> prepareUserEntitledCategories(Set<AppCategory> appCategories) {
    if (CollectionUtils.isEmpty(appCategories)) {
      return Sets.newHashSet();
    }
    return appCategories.stream().map(AppCategory::getCategoryName).collect(Collectors.toSet());
  }

  /**
   * Builds login-user details from entitlements alone. The catalog servers are not contacted.
   */
  private CustomizationEntityDetails getCustomizationEntityDetails(CatalogCustomizations catalogCustomizations,
      Map<String, UserEntitlement> userEntitlementMap) {
    Set<String> appEntityIds = getCustomizationEntityIds(CustomizationEntityType.APPLICATION,
        catalogCustomizations.getCatalogCustomizationList());
    Set<String> categoryEntityIds = getCustomizationEntityIds(CustomizationEntityType.CATEGORY,
        catalogCustomizations.getCatalogCustomizationList());
    return CustomizationEntityDetails.builder()
        .appCustomizationEntityDetailsMap(getAppCustomizationEntityDetailsMapForLoginUser(appEntityIds,
            userEntitlementMap))
        .categoryCustomizationEntityDetailsMap(getCategoryCustomizationEntityDetailsMapForLoginUser(categoryEntityIds))
        .build();
  }

  /**
   * Rebuilds each customization with only name, description, internal flag and status. It passes
   * null for both trailing constructor arguments, the last of which holds the values in
   * stripConfigurationAndCustomizationValues. The input objects are not modified.
   */
  private CatalogCustomizations stripConfiguration(CatalogCustomizations catalogCustomizations) {
    return CatalogCustomizations.builder()
        .catalogCustomizationList(catalogCustomizations.getCatalogCustomizationList()
            .stream()
            .map(catalogCustomization -> new CatalogCustomization(catalogCustomization.getName(),
                catalogCustomization.getDescription(),
                catalogCustomization.isInternal(),
                catalogCustomization.getCustomizationStatus(),
                null, null))
            .collect(Collectors.toList())
        )
        .loadFromDbFailed(catalogCustomizations.isLoadFromDbFailed())
        .build();
  }

  /**
   * Rebuilds each customization with the fifth constructor argument null and the values replaced
   * by the entitlement-filtered list. The load-failure flag is kept.
   */
  private CatalogCustomizations stripConfigurationAndCustomizationValues(Map<String, UserEntitlement> userEntitlementMap,
      Set<String> entitledCategoryIds, CatalogCustomizations catalogCustomizations) {
    return CatalogCustomizations.builder()
        .catalogCustomizationList(catalogCustomizations.getCatalogCustomizationList()
            .stream()
            .map(catalogCustomization -> {
              List<CustomizationValue> customizationValues = filterByEntitlements(userEntitlementMap,
                  entitledCategoryIds, catalogCustomization);
              return new CatalogCustomization(catalogCustomization.getName(),
                  catalogCustomization.getDescription(),
                  catalogCustomization.isInternal(),
                  catalogCustomization.getCustomizationStatus(),
                  null, customizationValues);
            })
            .collect(Collectors.toList())
        )
        .loadFromDbFailed(catalogCustomizations.isLoadFromDbFailed())
        .build();
  }

  /**
   * Returns null, not an empty list, when the customization has no values. Example: values [app
   * "x", app "y", category "HR"] with entitlement keys {x} and entitled names {HR} give [app "x",
   * category "HR"]. Any other entity type is dropped.
   */
  private List<CustomizationValue> filterByEntitlements(Map<String, UserEntitlement> userEntitlementMap,
      Set<String> entitledCategoryIds, CatalogCustomization catalogCustomization) {
    if (CollectionUtils.isEmpty(catalogCustomization.getCustomizationValues())) {
      return null;
    }
    return catalogCustomization.getCustomizationValues().stream().filter(customizationValue -> {
      if (CustomizationEntityType.APPLICATION == customizationValue.getCustomizationEntityType()) {
        return userEntitlementMap.containsKey(customizationValue.getIdentifier());
      } else if (CustomizationEntityType.CATEGORY == customizationValue.getCustomizationEntityType()) {
        return entitledCategoryIds.contains(customizationValue.getIdentifier());
      } else {
        return false;
      }
    }).collect(Collectors.toList());
  }

  /**
   * Collects the distinct non-blank identifiers of one entity type across all customizations,
   * skipping customizations whose values are null. Types are compared by enum name.
   */
  private Set<String> getCustomizationEntityIds(CustomizationEntityType customizationEntityType,
      List<CatalogCustomization> catalogCustomizationList) {
    Set<String> customizationEntityIds = Sets.newHashSet();
    catalogCustomizationList.forEach(catalogCustomization -> {
      List<CustomizationValue> customizationValues = catalogCustomization.getCustomizationValues();
      if (Objects.isNull(customizationValues)) {
        return;
      }
      customizationEntityIds.addAll(customizationValues.stream()
          .filter(customizationValue -> customizationEntityType.name()
              .equals(customizationValue.getCustomizationEntityType().name())
              && !StringUtils.isBlank(customizationValue.getIdentifier()))
          .map(CustomizationValue::getIdentifier).collect(Collectors.toSet()));
    });
    return customizationEntityIds;
  }

  /**
   * Returns details only for requested app ids that appear in the catalog item list. It returns an
   * empty map when the wrapper or the ids are missing, or when the catalog has no items.
   */
  private Map<String, AppCustomizationEntityDetails> getAppCustomizationEntityDetailsMap(
      AppCatalogWrapper appCatalogWrapper, Set<String> customizationEntityIds) {
    if (!Objects.isNull(appCatalogWrapper) && !CollectionUtils.isEmpty(customizationEntityIds)) {
      List<AppCatalogItem> appCatalogItems = appCatalogWrapper.getAppCatalogItemList();
      if (CollectionUtils.isEmpty(appCatalogItems)) {
        return Collections.emptyMap();
      }
      // Indexing by app id throws IllegalStateException if two catalog items share an app id.
      Map<String, AppCatalogItem> appCatalogItemMap = appCatalogItems.stream()
          .collect(Collectors.toMap(AppCatalogItem::getAppId, Function.identity()));
      return customizationEntityIds.stream()
          .filter(appCatalogItemMap::containsKey)
          .collect(Collectors.toMap(Function.identity(),
              customizationEntityId -> prepareAppCustomizationEntityDetails(customizationEntityId,
                  appCatalogItemMap)));
    } else {
      return Collections.emptyMap();
    }
  }

  /**
   * Keeps the requested category ids that appear in the catalog's category set. Each detail uses
   * the id as its name.
   */
  private Map<String, CategoryCustomizationEntityDetails> getCategoryCustomizationEntityDetailsMap(
      AppCatalogWrapper appCatalogWrapper, Set<String> customizationEntityIds) {
    if (!Objects.isNull(appCatalogWrapper) && !CollectionUtils.isEmpty(customizationEntityIds)) {
      Set<String> categoryIdsFromCatalogServers = appCatalogWrapper.getCatalogCategories();
      if (CollectionUtils.isEmpty(categoryIdsFromCatalogServers)) {
        return Collections.emptyMap();
      }
      return customizationEntityIds.stream().filter(categoryIdsFromCatalogServers::contains)
          .collect(Collectors.toMap(Function.identity(),
              this::prepareCategoryCustomizationEntityDetails));
    } else {
      return Collections.emptyMap();
    }
  }

  /**
   * The search filter has no search term. The resiliency toggle, checked per tenant, chooses the
   * exception-handling catalog call over the plain one.
   */
  private AppCatalogWrapper getAppCatalogFromServers(TenantAdapters tenantAdapters, UserContext userContext) {
    AppCatalogSearchFilter appCatalogSearchFilter = AppCatalogSearchFilter.builder()
        .searchBy(Optional.empty())
        .build();
    if (togglesService.isFeatureEnabled(tenantAdapters.getTenantId(), FeatureType.END_USER_UI_RESILIENCY)) {
      return adminAppCatalogService.getAppCatalogWithExceptionHandling(tenantAdapters, userContext,
          appCatalogSearchFilter);
    } else {
      return adminAppCatalogService.getAppCatalog(tenantAdapters, userContext, appCatalogSearchFilter);
    }
  }

  /**
   * Every id here comes from values that passed filterByEntitlements, so each one has an
   * entitlement in the map.
   */
  private Map<String, AppCustomizationEntityDetails> getAppCustomizationEntityDetailsMapForLoginUser(
      Set<String> customizationEntityIds, Map<String, UserEntitlement> userEntitlementMap) {
    return customizationEntityIds.stream().collect(
        Collectors.toMap(
            Function.identity(),
            customizationEntityId -> prepareAppCustomizationEntityDetails(userEntitlementMap.get(customizationEntityId))
        )
    );
  }

  private Map<String, CategoryCustomizationEntityDetails> getCategoryCustomizationEntityDetailsMapForLoginUser(
      Set<String> customizationEntityIds) {
    return customizationEntityIds.stream().collect(
        Collectors.toMap(Function.identity(),
            this::prepareCategoryCustomizationEntityDetails)
    );
  }

  /**
   * Callers pass only ids already known to be keys of the map, so the lookup finds an item.
   */
  private AppCustomizationEntityDetails prepareAppCustomizationEntityDetails(String identifier,
      Map<String, AppCatalogItem> appCatalogItemMap) {
    AppCatalogItem appCatalogItem = appCatalogItemMap.get(identifier);
    return AppCustomizationEntityDetails.builder()
        .name(appCatalogItem.getName())
        .categoryNames(appCatalogItem.getCategoryNames())
        .iconUrl(appCatalogItem.getIconUrl())
        .displayType(appCatalogItem.getDisplayType())
        .build();
  }

  /**
   * The entitlement supplies only name and icon. Category names are set to null explicitly, and no
   * display type is set.
   */
  private AppCustomizationEntityDetails prepareAppCustomizationEntityDetails(UserEntitlement userEntitlement) {
    return AppCustomizationEntityDetails.builder()
        .name(userEntitlement.getName())
        .categoryNames(null)
        .iconUrl(userEntitlement.getIconUrl())
        .build();
  }

  /**
   * A category's identifier serves as its display name.
   */
  private CategoryCustomizationEntityDetails prepareCategoryCustomizationEntityDetails(String identifier) {
    return CategoryCustomizationEntityDetails.builder().name(identifier).build();
  }

  /**
   * Changes the given object in place: when promotions are hidden for this client, every
   * customization named Promotions loses its values. Its configuration is left as it is.
   */
  private void applyPromotionsConfigurations(UserContext userContext,
                                             CatalogCustomizations existingCatalogCustomizations) {
    Object promotionsVisibilityConfig = getPromotionsVisibilityConfigFromCustomizations(existingCatalogCustomizations);

    if (arePromotionsVisible(userContext, promotionsVisibilityConfig)) {
      return;
    }

    existingCatalogCustomizations.getCatalogCustomizationList()
        .stream()
        .filter(customization -> APP_PROMOTIONS.equals(customization.getName()))
        .forEach(customization -> customization.setCustomizationValues(null));
  }

  /**
   * Visible when no visibility config exists. Otherwise the config is converted through JSON into
   * PromotionsVisibility, and the browser flag applies to the Hub browser while the app flag
   * applies to any other client.
   */
  private boolean arePromotionsVisible(UserContext userContext, Object promotionsVisibilityConfig) {
    Preconditions.checkArgument(Objects.nonNull(userContext), "UserContext can't be null");
    /* Returning true by default as promotions should be visible if there is no visibility config found */
    if (Objects.isNull(promotionsVisibilityConfig)) {
      return true;
    }

    // The configuration value's type is not fixed here, so a JSON round trip maps it onto the
    // typed class.
    PromotionsVisibility promotionsVisibility = JsonUtils.convertFromJson(JsonUtils.convertToJson(promotionsVisibilityConfig),
        PromotionsVisibility.class);
    if (userContext.isHubBrowser()) {
      return promotionsVisibility.isBrowser();
    }
    return promotionsVisibility.isApp();
  }

  /**
   * Takes the first customization named Promotions, treats null or missing configuration values as
   * an empty list, and returns the value of the first entry named Visibility, ignoring case. It
   * returns null when any step finds nothing.
   */
  private Object getPromotionsVisibilityConfigFromCustomizations(CatalogCustomizations existingCatalogCustomizations) {
    return existingCatalogCustomizations.getCatalogCustomizationList()
        .stream()
        .filter(catalogCustomization -> APP_PROMOTIONS.equals(catalogCustomization.getName()))
        .findAny()
        .map(CatalogCustomization::getConfigurationValues)
        .orElseGet(Collections::emptyList)
        .stream()
        .filter(configurationValue -> PROMOTIONS_VISIBILITY_CONFIG_NAME.equalsIgnoreCase(configurationValue.getName()))
        .findAny()
        .map(ConfigurationValue::getValue)
        .orElse(null);
  }
}
