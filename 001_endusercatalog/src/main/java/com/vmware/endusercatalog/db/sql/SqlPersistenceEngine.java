/*
 * Stores and reads per-tenant and per-user data strings in SQL repositories, one repository per
 * bucket type, and also acts as a data-source health indicator through its superclass. add and
 * delete validate their inputs, refuse writes in read-only mode, then pick a curried writer or
 * deleter by bucket type and apply it to the tenant id, a second key and the data holder. What the
 * second key means depends on the bucket: a user id, a cache id, an app id, or nothing at all for
 * tenant-wide buckets. update runs exactly the add path. get maps each bucket to a single lookup
 * that wraps the stored bytes in a PersistenceDataHolder, while forEach feeds every matching row,
 * converted to a DTO, to a caller's consumer.
 */
package com.vmware.endusercatalog.db.sql;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.PersistenceEngineImplementationNotFoundException;
import com.vmware.endusercatalog.db.domain.AppRatingDto;
import com.vmware.endusercatalog.db.domain.AppRatingStatisticsDto;
import com.vmware.endusercatalog.db.domain.BaseDto;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.db.domain.TenantsDto;
import com.vmware.endusercatalog.db.domain.UserEntitlementsDto;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.jdbc.DataSourceHealthIndicator;

/**
 * Every repository below is field-injected, so each stays null until the container injects it. Any
 * call made before injection fails on the first repository access.
 */
public class SqlPersistenceEngine extends DataSourceHealthIndicator implements PersistenceEngine {

    
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlPersistenceEngine.class);
    
    @Autowired
    private TenantRepository tenantRepository;
    
    @Autowired
    private AppPreferencesRepository appPreferencesRepository;
    
    @Autowired
    private ToggleRepository toggleRepository;
    
    @Autowired
    private UserContextPrefRepository userContextPrefRepository;
    
    @Autowired
    private UserEntitlementsRepository userEntitlementsRepository;
    
    @Autowired
    private UserSearchDataRepository userSearchDataRepository;
    
    @Autowired
    private AppRatingRepository appRatingRepository;
    
    @Autowired
    private AppRatingStatisticsRepository appRatingStatisticsRepository;
    
    @Autowired
    private BrandingRepository brandingRepository;
    
    @Autowired
    private CatalogConfigurationsRepository catalogConfigurationsRepository;
    
    @Autowired
    private FeatureCustomizationsRepository featureCustomizationsRepository;
    
    @Autowired
    private CatalogPromotionsRepository catalogPromotionsRepository;

	/**
	 * Comes from the property read.only.service and defaults to false. When it is true, add,
	 * update and delete throw through validateNotReadOnlyMode before any repository is touched,
	 * while get and forEach keep working.
	 */
	@Value("${read.only.service:false}")
	private boolean readOnlyMode;

	@Override
    public void add(BucketType bucketType, String tenantId, String greenBoxUserId, PersistenceDataHolder dataHolder) {
        LOGGER.debug("Add called on SQL STORAGE Engine with bucket type {}", bucketType);
        // The bucket, tenant and holder checks run before the read-only check, so bad input is
        // reported as an input error even on a read-only service.
        validateBucketInput(bucketType);
        validateTenantId(tenantId);
        validatePersistenceDataHolder(dataHolder);
        PersistenceEngine.validateNotReadOnlyMode(readOnlyMode);
        // Composes the bucket-to-writer lookup with the step that runs the writer. For example,
        // add(BRANDING, "t1", "u9", holder) selects saveBranding(), whose lambda ignores "u9" and
        // saves a BrandingEntity keyed by "t1".
        identifyBucketByTypeForAdd()
            .andThen(consumeActionOnData(tenantId, greenBoxUserId, dataHolder))
            .apply(bucketType);
    }

    /**
     * Builds a function that takes the chosen writer or deleter, feeds it the captured tenant id
     * and second key, then passes it the holder to run it. The returned true is discarded by both
     * add and delete. delete passes a null holder, and none of the delete lambdas read it.
     */
    private Function<BiFunction<String, String, Consumer<PersistenceDataHolder>>, Boolean> consumeActionOnData(String tenantId, String greenBoxUserId, PersistenceDataHolder dataHolder) {
        return performActionOnData -> {
            performActionOnData.apply(tenantId,greenBoxUserId).accept(dataHolder);
            return true;
        };
    }

    /**
     * Each case only builds a new curried lambda; no validation or saving happens until
     * consumeActionOnData applies it. Tenant-wide buckets ignore the second key, while per-user
     * buckets validate it inside the lambda.
     */
    private Function<BucketType, BiFunction<String, String, Consumer<PersistenceDataHolder>>> identifyBucketByTypeForAdd() {
        return bucketType -> {
            switch (bucketType) {
                case TENANTS:
                    return saveTenant();
                case TOGGLES:
                    return saveToggles();
                case APP_PREFERENCES:
                    return saveAppPreferences();
                case USER_CONTEXT_PREF:
                    return saveUserContextPref();
                case USER_ENTITLEMENTS:
                    return saveUserEntitlements();
                case USER_SEARCH_DATA:
                    return saveUserSearchData();
                case APP_RATING:
                    return saveAppRating();
                case APP_RATING_STATISTICS:
                    return saveAppRatingStatistics();
                case BRANDING:
                    return saveBranding();
                case CATALOG_CONFIGURATIONS:
                    return saveCatalogConfigurations();
                case FEATURE_CUSTOMIZATIONS:
                    return saveFeatureCustomizations();
                case CATALOG_PROMOTIONS:
                    return saveCatalogPromotionsData();
                default:
                    return null;
            }
        };
    }

    /**
     * Covers the same twelve bucket types as the add lookup, mapping each one to its repository
     * delete.
     */
    private Function<BucketType, BiFunction<String, String, Consumer<PersistenceDataHolder>>> identifyBucketByTypeForDelete() {
        return bucketType -> {
            switch (bucketType) {
                case TENANTS:
                    return deleteTenant();
                case TOGGLES:
                    return deleteToggles();
                case APP_PREFERENCES:
                    return deleteAppPreferences();
                case USER_CONTEXT_PREF:
                    return deleteUserContextPref();
                case USER_ENTITLEMENTS:
                    return deleteUserEntitlements();
                case USER_SEARCH_DATA:
                    return deleteUserSearchData();
                case APP_RATING:
                    return deleteAppRatingData();
                case APP_RATING_STATISTICS:
                    return deleteAppRatingStatisticsData();
                case BRANDING:
                    return deleteBrandingData();
                case CATALOG_CONFIGURATIONS:
                    return deleteCatalogConfigurationsData();
                case FEATURE_CUSTOMIZATIONS:
                    return deleteFeatureCustomizations();
                case CATALOG_PROMOTIONS:
                	return deleteCatalogPromotionsData();
                default:
                    return null;
            }
        };
    }

	/**
	 * For this bucket the second key is an app id, not a user id. It is only checked for null, and
	 * Preconditions throws IllegalArgumentException with "App Id can't be null".
	 */
	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveAppRatingStatistics() {
		return (tenantId, appId) -> dataHolder -> {
			Preconditions.checkArgument(Objects.nonNull(appId), "App Id can't be null");
			saveAppRatingStatistics(tenantId, appId, dataHolder);
		};
	}

	/**
	 * The key combines tenant id and app id, so each app has one statistics row per tenant.
	 * getBytes() encodes with the platform default charset, which is the same charset get uses to
	 * decode.
	 */
	private void saveAppRatingStatistics(String tenantId, String appId, PersistenceDataHolder dataHolder) {
		AppRatingStatisticsEmbeddedId id = AppRatingStatisticsEmbeddedId.from(tenantId, appId);
		AppRatingStatisticsEntity appRatingStatisticsEntity = new AppRatingStatisticsEntity(id,
				dataHolder.getData().getBytes());
		appRatingStatisticsRepository.save(appRatingStatisticsEntity);
	}

	/**
	 * Promotions are tenant-wide: the second key is ignored and a new save under the same tenant
	 * id targets the same row.
	 */
	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveCatalogPromotionsData() {
		return (tenantId, greenBoxUserId) -> dataHolder -> saveCatalogPromotions(tenantId, dataHolder);
	}

	private void saveCatalogPromotions(String tenantId, PersistenceDataHolder dataHolder) {
		CatalogPromotionsEntity catalogPromotionsEntity = new CatalogPromotionsEntity(tenantId,
				dataHolder.getData().getBytes());
		catalogPromotionsRepository.save(catalogPromotionsEntity);
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveAppRating() {
		// Here the first argument carries the combined tenant-and-app id and the second is the
		// rating user. The user id is validated when the lambda runs, which is after add's
		// read-only check.
		return (tenantIdAppId, userId) -> dataHolder -> {
			validateGreenBoxUserIdentifier(userId);
			saveAppRating(tenantIdAppId, userId, dataHolder);
		};
	}

	private void saveAppRating(String tenantIdAppId, String userId, PersistenceDataHolder dataHolder) {
		// Keyed by combined id plus user, so each user holds at most one rating per app.
		AppRatingEmbeddedId id = AppRatingEmbeddedId.from(tenantIdAppId, userId);
		AppRatingEntity appRatingEntity = new AppRatingEntity(id, dataHolder.getData().getBytes());
		appRatingRepository.save(appRatingEntity);
	}

	/**
	 * Branding, catalog configurations and feature customizations below all follow the same
	 * tenant-wide pattern: the second key is ignored and the tenant id is the only key.
	 */
	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveBranding() {
		return (tenantId, greenBoxUserId) -> dataHolder -> saveBranding(tenantId, dataHolder);
	}

	private void saveBranding(String tenantId, PersistenceDataHolder dataHolder) {
		BrandingEntity brandingEntity = new BrandingEntity(tenantId, dataHolder.getData().getBytes());
		brandingRepository.save(brandingEntity);
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveCatalogConfigurations() {
		return (tenantId, greenBoxUserId) -> dataHolder -> saveCatalogConfigurations(tenantId, dataHolder);
	}

	private void saveCatalogConfigurations(String tenantId, PersistenceDataHolder dataHolder) {
		CatalogConfigurationsEntity catalogConfigurationsEntity = new CatalogConfigurationsEntity(tenantId,
				dataHolder.getData().getBytes());
		catalogConfigurationsRepository.save(catalogConfigurationsEntity);
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveFeatureCustomizations() {
		return (tenantId, greenBoxUserId) -> dataHolder -> saveFeatureCustomizations(tenantId, dataHolder);
	}

	private void saveFeatureCustomizations(String tenantId, PersistenceDataHolder dataHolder) {
		FeatureCustomizationsEntity featureCustomizationsEntity = new FeatureCustomizationsEntity(tenantId,
				dataHolder.getData().getBytes());
		featureCustomizationsRepository.save(featureCustomizationsEntity);
	}

	/**
	 * Tenant adapter data is keyed by tenant id alone, and the greenBoxUserId argument is unused.
	 */
	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveTenant() {
		return (tenantId, greenBoxUserId) -> dataHolder -> {
			tenantRepository.save(new TenantAdaptersEntity(tenantId,dataHolder.getData().getBytes()));
		};
	}

	/**
	 * Toggles are stored one row per tenant and also ignore the second key.
	 */
	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveToggles() {
		return (tenantId, greenBoxUserId) -> dataHolder -> {
			toggleRepository.save(new TogglesEntity(tenantId,dataHolder.getData().getBytes()));
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveAppPreferences() {
		return (tenantId, greenBoxUserId) -> dataHolder -> {
			// Per-user buckets reject an invalid user id before the entity is built, so nothing is
			// saved on failure.
			validateGreenBoxUserIdentifier(greenBoxUserId);
			saveAppPreferences(tenantId,greenBoxUserId,dataHolder.getData().getBytes());
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveUserSearchData() {
		return (tenantId, greenBoxUserId) -> dataHolder -> {
			validateGreenBoxUserIdentifier(greenBoxUserId);
			saveUserSearchData(tenantId,greenBoxUserId,dataHolder.getData().getBytes());
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveUserContextPref() {
		// For this bucket the second key is a cache id, but it goes through the same validation as
		// a user id before forming the composite key.
		return (tenantId, greenBoxCacheId) -> dataHolder -> {
			validateGreenBoxUserIdentifier(greenBoxCacheId);
			saveUserContextPref(tenantId,greenBoxCacheId,dataHolder.getData().getBytes());
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> saveUserEntitlements() {
		return (tenantId, greenBoxCacheId) -> dataHolder -> {
			// Entitlements are keyed by tenant and cache id; forEach later exposes that cache id
			// as userAndDeviceInfo.
			validateGreenBoxUserIdentifier(greenBoxCacheId);
			saveUserEntitlements(tenantId, greenBoxCacheId,dataHolder.getData().getBytes());
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteAppRatingStatisticsData() {
		return (tenantId, appId) -> dataHolder -> {
			// A null app id removes the statistics of every app in the tenant. For example,
			// delete(APP_RATING_STATISTICS, "t1", null) calls deleteByIdTenantId("t1"), while a
			// non-null id removes one row.
			if (Objects.isNull(appId)) {
				appRatingStatisticsRepository.deleteByIdTenantId(tenantId);
			} else {
				appRatingStatisticsRepository.deleteById(AppRatingStatisticsEmbeddedId.from(tenantId, appId));
			}
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteCatalogPromotionsData() {
		return (tenantId, greenBoxUserId) -> dataHolder -> catalogPromotionsRepository.deleteById(tenantId);
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteTenant() {
		return (tenantId, greenBoxUserId) -> dataHolder -> tenantRepository.deleteById(tenantId);
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteToggles() {
		// Checks that the row exists first, so deleting toggles for a tenant that has none does
		// nothing and never reaches deleteById.
		return (tenantId, greenBoxUserId) -> dataHolder -> toggleRepository.findById(tenantId).ifPresent(toggle -> toggleRepository.deleteById(tenantId));
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteAppPreferences() {
		return (tenantId, greenBoxUserId) -> dataHolder -> {
			// Per-user deletes require a valid identifier and have no bulk path, unlike the two
			// rating buckets.
			validateGreenBoxUserIdentifier(greenBoxUserId);
			appPreferencesRepository.deleteById(AppPreferencesEmbeddedId.from(tenantId, greenBoxUserId));
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteUserContextPref() {
		return (tenantId, greenBoxCacheId) -> dataHolder -> {
			validateGreenBoxUserIdentifier(greenBoxCacheId);
			userContextPrefRepository.deleteById(UserContextPrefEmbeddedId.from(tenantId, greenBoxCacheId));
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteUserEntitlements() {
		return (tenantId, greenBoxCacheId) -> dataHolder -> {
			validateGreenBoxUserIdentifier(greenBoxCacheId);
			userEntitlementsRepository.deleteById(UserEntitlementsEmbeddedId.from(tenantId, greenBoxCacheId));
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteUserSearchData() {
		return (tenantId, greenBoxUserId) -> dataHolder -> {
			validateGreenBoxUserIdentifier(greenBoxUserId);
			userSearchDataRepository.deleteById(UserSearchDataEmbeddedId.from(tenantId, greenBoxUserId));
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteAppRatingData() {
		return (tenantIdAppId, userId) -> dataHolder -> {
			// A null user id removes every user's rating for the combined tenant-and-app id;
			// otherwise only that user's rating is removed. Note that delete's tenant check is
			// applied to this combined id.
			if (Objects.isNull(userId)) {
				appRatingRepository.deleteByIdTenantIdAppId(tenantIdAppId);
			} else {
				appRatingRepository.deleteById(AppRatingEmbeddedId.from(tenantIdAppId, userId));
			}
		};
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteBrandingData() {
		// Tenant-wide deletes ignore the second key and remove the single row keyed by tenant id.
		return (tenantId, greenboxUserId) -> dataHolder -> brandingRepository.deleteById(tenantId);
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteCatalogConfigurationsData() {
		return (tenantId, greenboxUserId) -> dataHolder -> catalogConfigurationsRepository.deleteById(tenantId);
	}

	private BiFunction<String, String, Consumer<PersistenceDataHolder>> deleteFeatureCustomizations() {
		return (tenantId, greenboxUserId) -> dataHolder -> featureCustomizationsRepository.deleteById(tenantId);
	}

	@Override
	public void update(BucketType bucketType, String tenantId, String greenBoxUserId,
			PersistenceDataHolder dataHolder) {
		LOGGER.debug("Update called on SQL STORAGE Engine with bucket type {}", bucketType);
		// Delegates completely, so update gets the same validation, read-only refusal and writer
		// as add. A single call logs at debug twice.
		add(bucketType, tenantId, greenBoxUserId, dataHolder);
	}

	@Override
	public Optional<PersistenceDataHolder> get(BucketType bucketType, String tenantId, String greenBoxUserId) {
		LOGGER.debug("Get called on SQL STORAGE Engine with bucket type {}", bucketType);
		// get has no read-only check. A missing row gives an empty Optional rather than an
		// exception.
		validateBucketInput(bucketType);
		validateTenantId(tenantId);
		switch (bucketType) {
			case TENANTS:
				// Every branch decodes the stored bytes with the platform default charset and
				// always passes 1L as the second holder argument.
				return tenantRepository.findById(tenantId).map(tenantAdaptersEntity -> new PersistenceDataHolder(
						new String(tenantAdaptersEntity.getTenantAdaptersData()), 1L));
			case TOGGLES:
				return toggleRepository.findById(tenantId).map(togglesEntity -> new PersistenceDataHolder(
						new String(togglesEntity.getTogglesData()), 1L));
			case APP_PREFERENCES:
				// Per-user lookups validate the identifier before building the composite key.
				validateGreenBoxUserIdentifier(greenBoxUserId);
				return appPreferencesRepository.findById(AppPreferencesEmbeddedId.from(tenantId, greenBoxUserId))
						.map(appPreferencesEntity -> new PersistenceDataHolder(
								new String(appPreferencesEntity.getAppPreferencesData()), 1L));
			case USER_CONTEXT_PREF:
				validateGreenBoxUserIdentifier(greenBoxUserId);
				return userContextPrefRepository.findById(UserContextPrefEmbeddedId.from(tenantId, greenBoxUserId))
						.map(userContextPrefEntity -> new PersistenceDataHolder(
								new String(userContextPrefEntity.getUserContextPrefData()), 1L));
			case USER_ENTITLEMENTS:
				validateGreenBoxUserIdentifier(greenBoxUserId);
				return userEntitlementsRepository.findById(UserEntitlementsEmbeddedId.from(tenantId, greenBoxUserId))
						.map(userEntitlementsEntity -> new PersistenceDataHolder(
								new String(userEntitlementsEntity.getUserEntitlementsData()), 1L));
			case USER_SEARCH_DATA:
				validateGreenBoxUserIdentifier(greenBoxUserId);
				return userSearchDataRepository.findById(UserSearchDataEmbeddedId.from(tenantId, greenBoxUserId))
						.map(userSearchDataEntity -> new PersistenceDataHolder(
								new String(userSearchDataEntity.getUserSearchData()), 1L));
			case APP_RATING:
				// The tenantId argument here is the combined tenant-and-app id, and greenBoxUserId
				// is the rating user, matching how saveAppRating keys the row.
				validateGreenBoxUserIdentifier(greenBoxUserId);
				return appRatingRepository.findById(AppRatingEmbeddedId.from(tenantId, greenBoxUserId))
						.map(appRatingEntity -> new PersistenceDataHolder(
								new String(appRatingEntity.getAppRatingData()), 1L));
			case APP_RATING_STATISTICS:
				// The second key is the app id, so it gets only a null check instead of
				// user-identifier validation.
				Preconditions.checkArgument(Objects.nonNull(greenBoxUserId), "App Id can't be null");
				return appRatingStatisticsRepository
						.findById(AppRatingStatisticsEmbeddedId.from(tenantId, greenBoxUserId))
						.map(appRatingStatisticsEntity -> new PersistenceDataHolder(
								new String(appRatingStatisticsEntity.getRatingStatisticsData()), 1L));
			case BRANDING:
				// The remaining buckets are tenant-wide and look up by tenant id alone.
				return brandingRepository.findById(tenantId).map(brandingEntity -> new PersistenceDataHolder(
						new String(brandingEntity.getBrandingData()), 1L));
			case CATALOG_CONFIGURATIONS:
				return catalogConfigurationsRepository.findById(tenantId).map(
						catalogConfigurationsEntity -> new PersistenceDataHolder(
								new String(catalogConfigurationsEntity.getConfigurationsData()), 1L));
			case FEATURE_CUSTOMIZATIONS:
				return featureCustomizationsRepository.findById(tenantId).map(
						featureCustomizationsEntity -> new PersistenceDataHolder(
								new String(featureCustomizationsEntity.getCustomizationsData()), 1L));
			case CATALOG_PROMOTIONS:
				return catalogPromotionsRepository.findById(tenantId)
						.map(catalogPromotionsEntity -> new PersistenceDataHolder(
								new String(catalogPromotionsEntity.getPromotionsData()), 1L));
			default:
				// A bucket type with no case here is rejected with IllegalArgumentException,
				// naming the type.
				throw new IllegalArgumentException("Cannot process bucket type " + bucketType);
		}
	}

	@Override
	public void delete(BucketType bucketType, String tenantId, String greenBoxUserId) {
		// Same order as add: input checks, then the read-only check, then the bucket-specific
		// deleter with a null holder.
		validateBucketInput(bucketType);
		validateTenantId(tenantId);
		PersistenceEngine.validateNotReadOnlyMode(readOnlyMode);
		identifyBucketByTypeForDelete().andThen(consumeActionOnData(tenantId,greenBoxUserId,null)).apply(bucketType);
	}

	/**
	 * The four helpers below build a composite key from tenant id and the second id and store the
	 * byte array exactly as received.
	 */
	private void saveAppPreferences(String tenantId, String greenboxUserId, byte[] appPreferencesData) {
		appPreferencesRepository.save(
				new AppPreferencesEntity(AppPreferencesEmbeddedId.from(tenantId, greenboxUserId), appPreferencesData));
	}

	private void saveUserSearchData(String tenantId, String greenboxUserId, byte[] userSearchData) {
		userSearchDataRepository.save(
				new UserSearchDataEntity(UserSearchDataEmbeddedId.from(tenantId, greenboxUserId), userSearchData));
	}

	/**
	 * The cache id fills the user slot of the composite key.
	 */
	private void saveUserContextPref(String tenantId, String greenboxCacheId, byte[] userContextPrefData) {
		userContextPrefRepository.save(
				new UserContextPrefEntity(UserContextPrefEmbeddedId.from(tenantId, greenboxCacheId), userContextPrefData));
	}

	private void saveUserEntitlements(String tenantId, String greenboxCacheId, byte[] userEntitlementsData) {
		userEntitlementsRepository.save(
				new UserEntitlementsEntity(UserEntitlementsEmbeddedId.from(tenantId, greenboxCacheId), userEntitlementsData));
	}

	@Override
	public void forEach(BucketType bucketType, Consumer<? super BaseDto> consumer) {
		// Only TENANTS and USER_ENTITLEMENTS support a full scan; any other bucket throws
		// PersistenceEngineImplementationNotFoundException. findAll is wrapped in a Supplier, so
		// it runs only when the three-argument forEach asks for the rows.
		switch (bucketType) {
			case TENANTS: {
				Supplier<Iterable<TenantAdaptersEntity>> tenantAdaptersSupplier = () -> tenantRepository.findAll();
				// Each tenant entity is converted to a TenantsDto before it reaches the consumer.
				forEach(tenantAdaptersSupplier, this::convertToTenantsDto, consumer);
				break;
			}
			case USER_ENTITLEMENTS: {
				Supplier<Iterable<UserEntitlementsEntity>> resultsSupplier = () -> userEntitlementsRepository.findAll();
				forEach(resultsSupplier, this::convertToUserEntitlementsDto, consumer);
				break;
			}
			default:
				throw new PersistenceEngineImplementationNotFoundException(bucketType);
		}
	}

	@Override
	public void forEach(BucketType bucketType, String tenantId, Consumer<? super BaseDto> consumer) {
		// Scoped scans: APP_RATING takes the combined tenant-and-app id, and APP_RATING_STATISTICS
		// takes a plain tenant id. Any other bucket throws.
		switch (bucketType) {
			case APP_RATING: {
				// Only a null check runs here, because the argument is the combined id rather than
				// a plain tenant id.
				Preconditions.checkArgument(Objects.nonNull(tenantId), "Delimited tenant id and app id can't be null");
				Supplier<Iterable<AppRatingEntity>> appRatingSupplier = () -> appRatingRepository
						.findByIdTenantIdAppId(tenantId);
				forEach(appRatingSupplier, this::convertToAppRatingDto, consumer);
				break;
			}
			case APP_RATING_STATISTICS: {
				// Uses the standard tenant validation, because statistics are listed per tenant.
				validateTenantId(tenantId);
				Supplier<Iterable<AppRatingStatisticsEntity>> appRatingStatisticsSupplier = () -> appRatingStatisticsRepository
						.findByIdTenantId(tenantId);
				forEach(appRatingStatisticsSupplier, this::convertToAppRatingStatisticsDto, consumer);
				break;
			}
			default:
				throw new PersistenceEngineImplementationNotFoundException(bucketType);
		}
	}

	/**
	 * Copies the key parts and the raw bytes without decoding them. The cache id from the key
	 * becomes userAndDeviceInfo.
	 */
	private UserEntitlementsDto convertToUserEntitlementsDto(UserEntitlementsEntity userEntitlementsEntity) {
		return UserEntitlementsDto.builder().tenantId(userEntitlementsEntity.getId().getTenantId())
				.userAndDeviceInfo(userEntitlementsEntity.getId().getGreenboxCacheId())
				.userEntitlementData(userEntitlementsEntity.getUserEntitlementsData()).build();
	}

	/**
	 * Tenant DTOs carry the adapter bytes undecoded, unlike get, which turns them into a String.
	 */
	private TenantsDto convertToTenantsDto(TenantAdaptersEntity tenantAdaptersEntity) {
		return TenantsDto.builder().tenantId(tenantAdaptersEntity.getTenantId())
				.tenantsData(tenantAdaptersEntity.getTenantAdaptersData()).build();
	}

	/**
	 * Splits the composite key back into tenant id and app id next to the raw statistics bytes.
	 */
	private AppRatingStatisticsDto convertToAppRatingStatisticsDto(
			AppRatingStatisticsEntity appRatingStatisticsEntity) {
		return AppRatingStatisticsDto.builder().tenantId(appRatingStatisticsEntity.getId().getTenantId())
				.appId(appRatingStatisticsEntity.getId().getAppId())
				.appRatingStatisticsData(appRatingStatisticsEntity.getRatingStatisticsData()).build();
	}

	/**
	 * Keeps the combined tenant-and-app id as a single field and adds the user id and the raw
	 * rating bytes.
	 */
	private AppRatingDto convertToAppRatingDto(AppRatingEntity appRatingEntity) {
		return AppRatingDto.builder().tenantIdAppId(appRatingEntity.getId().getTenantIdAppId())
				.userId(appRatingEntity.getId().getUserId()).appRatingData(appRatingEntity.getAppRatingData()).build();
	}

}
