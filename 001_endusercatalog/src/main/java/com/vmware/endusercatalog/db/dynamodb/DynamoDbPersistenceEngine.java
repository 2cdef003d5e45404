/*
 * Implements the persistence engine contract on DynamoDB through DynamoDBMapper, storing each
 * bucket type in its own mapped table whose item holds a string payload as bytes under a tenant
 * hash key and, for per-user or per-app buckets, a range key. Every read and write passes the same
 * mapper config, which prefixes each table name and loads query and scan results lazily, page by
 * page. add, get and delete dispatch on the bucket type to build key objects. update simply calls
 * add, and delete with a null range key turns into a query followed by a batch delete for ratings
 * and rating statistics. Table creation, throughput updates and a health probe share the same
 * client and prefix, and two bulk iterators hand converted DTOs to a caller-supplied consumer.
 */
package com.vmware.endusercatalog.db.dynamodb;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBScanExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputDescription;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.PersistenceEngineImplementationNotFoundException;
import com.vmware.endusercatalog.db.domain.AppRatingDto;
import com.vmware.endusercatalog.db.domain.AppRatingStatisticsDto;
import com.vmware.endusercatalog.db.domain.BaseDto;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.db.domain.UserEntitlementsDto;
import com.vmware.endusercatalog.domain.HealthStatus;
import com.vmware.endusercatalog.repositories.DeleteObjectsException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.annotation.Bean;
import org.springframework.util.CollectionUtils;

/**
 * Also acts as a Spring Boot health indicator, reporting up only when the prefixed toggles table
 * can be described and read.
 */
public class DynamoDbPersistenceEngine implements PersistenceEngine, HealthIndicator {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamoDbPersistenceEngine.class);
    /**
     * Prepended to every mapped table name by the TableNameOverride in the mapper config, and
     * again by hand in the health probe, so the two must stay in step; a class mapped to table
     * name X resolves to greenbox-vidm-X.
     */
    static final String DYNAMODB_TABLE_PREFIX = "greenbox-vidm-";
    /**
     * Raw client kept for table administration and for the health probe's describeTable, which
     * bypass the mapper.
     */
    private final AmazonDynamoDB amazonDynamoDB;
    private final DynamoDBMapper dynamoDBMapper;
    /**
     * Passed to every mapper call; without it operations would address unprefixed table names.
     */
    private final DynamoDBMapperConfig dynamoDBMapperConfig;

    /**
     * Injected by Spring after construction from read.only.service, defaulting to false; it is
     * checked before add and delete, and so before update, but not before reads or table
     * administration.
     */
    @Value("${read.only.service:false}")
    private boolean readOnlyMode;

    /**
     * Builds the mapper over the given client and the single config every operation uses.
     * ITERATION_ONLY means query and scan results are fetched a page at a time as they are
     * iterated and can be walked only once, so callers must not index into them or take their
     * size.
     */
    public DynamoDbPersistenceEngine(final AmazonDynamoDB amazonDynamoDB) {
        this.amazonDynamoDB = amazonDynamoDB;
        this.dynamoDBMapper = new DynamoDBMapper(amazonDynamoDB);

        this.dynamoDBMapperConfig = new DynamoDBMapperConfig.Builder()
                .withPaginationLoadingStrategy(DynamoDBMapperConfig.PaginationLoadingStrategy.ITERATION_ONLY)
                .withTableNameOverride(DynamoDBMapperConfig.TableNameOverride.withTableNamePrefix(DYNAMODB_TABLE_PREFIX)).build();
    }

    /**
     * Adjusts the provisioned throughput of only the three tables listed here; tables created by
     * createTables but missing from this list keep their capacity.
     */
    public void updateTables(final long readCapacity, final long writeCapacity) {
        LOGGER.info("Executing updateTables ...");
        updateTables(Arrays.asList(AppPreferences.class, Toggles.class, UserContextPref.class), readCapacity, writeCapacity);
    }

    /**
     * Creates all twelve mapped tables with the same read and write capacity; both public
     * overloads only choose the class lists and delegate to the private list versions at the end
     * of the class.
     */
    public void createTables(final long readCapacity, final long writeCapacity) {
        LOGGER.info("Executing createTables ...");
        createTables(Arrays.asList(AppPreferences.class, Toggles.class, UserContextPref.class, Tenants.class,
                UserEntitlements.class, UserSearchData.class, AppRating.class, AppRatingStatistics.class,
                Branding.class, CatalogConfigurations.class,
                FeatureCustomizations.class, CatalogPromotions.class),
                readCapacity, writeCapacity);
    }

    /**
     * Validates its input and then saves one item keyed by hashKey, plus rangeKey for per-user and
     * per-app buckets; saving under an existing key writes over the stored item, which is why
     * update can simply call this method.
     */
    @Override
    public void add(final BucketType bucketType, final String hashKey, final String rangeKey, final PersistenceDataHolder persistenceDataHolder) {
        LOGGER.debug("Adding bucket type {}, tenantId:{}, userId:{}, data:{}", bucketType, hashKey, rangeKey, persistenceDataHolder);

        validateBucketInput(bucketType);
        // Checks run in this order: bucket type, tenant key, payload holder, then read-only mode,
        // so bad arguments are reported even in read-only mode; the range key is checked per case
        // inside the switch.
        validateTenantId(hashKey);
        validatePersistenceDataHolder(persistenceDataHolder);
        PersistenceEngine.validateNotReadOnlyMode(readOnlyMode);
        switch (bucketType) {
            case TENANTS: {
                // The payload string is encoded with the platform default charset, the same
                // charset get uses when it decodes the bytes back with new String.
                Tenants tenant = new Tenants(hashKey, persistenceDataHolder.getData().getBytes());
                dynamoDBMapper.save(tenant, dynamoDBMapperConfig);
                break;
            }
            case TOGGLES: {
                Toggles toggles = new Toggles(hashKey, persistenceDataHolder.getData().getBytes());
                dynamoDBMapper.save(toggles, dynamoDBMapperConfig);
                break;
            }
            case APP_PREFERENCES: {
                // Per-user buckets check the range key as a user identifier before building the
                // item; tenant-only buckets ignore rangeKey altogether.
                validateGreenBoxUserIdentifier(rangeKey);
                AppPreferences appPreferences = new AppPreferences(hashKey, rangeKey, persistenceDataHolder.getData().getBytes());
                dynamoDBMapper.save(appPreferences, dynamoDBMapperConfig);
                break;
            }
            case USER_CONTEXT_PREF: {
                validateGreenBoxUserIdentifier(rangeKey);
                UserContextPref userContextPref = new UserContextPref(hashKey, rangeKey, persistenceDataHolder.getData().getBytes());
                dynamoDBMapper.save(userContextPref, dynamoDBMapperConfig);
                break;
            }
            case USER_ENTITLEMENTS: {
                validateGreenBoxUserIdentifier(rangeKey);
                UserEntitlements userEntitlements = new UserEntitlements(hashKey, rangeKey, persistenceDataHolder.getData().getBytes());
                dynamoDBMapper.save(userEntitlements, dynamoDBMapperConfig);
                break;
            }
            case USER_SEARCH_DATA: {
                validateGreenBoxUserIdentifier(rangeKey);
                UserSearchData userSearchData = new UserSearchData(hashKey, rangeKey, persistenceDataHolder.getData().getBytes());
                dynamoDBMapper.save(userSearchData, dynamoDBMapperConfig);
                break;
            }
            case APP_RATING: {
                validateGreenBoxUserIdentifier(rangeKey);
                // For ratings the hash key is the combined tenant and app key and the range key is
                // the user id, so all ratings of one app share a partition.
                AppRating appRating = new AppRating.Builder()
                        .tenantIdAppId(hashKey)
                        .userId(rangeKey)
                        .appRatingData(persistenceDataHolder.getData().getBytes())
                        .build();
                dynamoDBMapper.save(appRating, dynamoDBMapperConfig);
                break;
            }
            case APP_RATING_STATISTICS: {
                // Statistics use the tenant as hash key and the app id as range key; only non-null
                // is checked here, not the user identifier rule.
                Preconditions.checkArgument(Objects.nonNull(rangeKey), "App Id can't be null");
                AppRatingStatistics appRatingStatistics = new AppRatingStatistics.Builder()
                        .tenantId(hashKey)
                        .appId(rangeKey)
                        .ratingStatisticsData(persistenceDataHolder.getData().getBytes())
                        .build();
                dynamoDBMapper.save(appRatingStatistics, dynamoDBMapperConfig);
                break;
            }
            case BRANDING: {
                Branding branding = new Branding(hashKey, persistenceDataHolder.getData().getBytes());
                dynamoDBMapper.save(branding, dynamoDBMapperConfig);
                break;
            }
            case CATALOG_CONFIGURATIONS: {
                CatalogConfigurations catalogConfigurations = new CatalogConfigurations(hashKey, persistenceDataHolder.getData().getBytes());
                dynamoDBMapper.save(catalogConfigurations, dynamoDBMapperConfig);
                break;
            }
            case FEATURE_CUSTOMIZATIONS: {
                FeatureCustomizations featureCustomizations = new FeatureCustomizations(hashKey, persistenceDataHolder.getData().getBytes());
                dynamoDBMapper.save(featureCustomizations, dynamoDBMapperConfig);
                break;
            }
            case CATALOG_PROMOTIONS: {
                CatalogPromotions catalogPromotions = new CatalogPromotions(hashKey, persistenceDataHolder.getData().getBytes());
                dynamoDBMapper.save(catalogPromotions, dynamoDBMapperConfig);
                break;
            }
            // Unknown bucket types are logged and dropped without an exception, so the caller gets
            // no signal that nothing was stored.
            default: {
                LOGGER.warn("Unknown bucket type " + bucketType);
                break;
            }
        }
    }

    /**
     * Delegates fully to add, so no existence check is made: updating a missing key creates the
     * item.
     */
    @Override
    public void update(BucketType bucketType, String hashKey, String rangeKey, final PersistenceDataHolder persistenceDataHolder) {
        LOGGER.debug("Update called with bucket type {}", bucketType);
        add(bucketType, hashKey, rangeKey, persistenceDataHolder);
    }

    /**
     * Loads one item by key and decodes its byte payload into a holder; an absent item gives
     * Optional.empty rather than an exception. No read-only check is made, so reads keep working
     * in read-only mode.
     */
    @Override
    public Optional<PersistenceDataHolder> get(BucketType bucketType, String hashKey, String rangeKey) {
        validateBucketInput(bucketType);
        validateTenantId(hashKey);

        switch (bucketType) {
            case TENANTS: {
                Tenants tenant = dynamoDBMapper.load(Tenants.class, hashKey, dynamoDBMapperConfig);
                // flatMap with Optional.of acts as map here: a loaded item always yields a present
                // holder, built from the decoded string and the constant 1.
                return Optional.ofNullable(tenant).flatMap(tenants -> Optional.of(new PersistenceDataHolder(new String(tenants.getTenantsData()), 1)));
            }
            case TOGGLES: {
                Toggles toggles = dynamoDBMapper.load(Toggles.class, hashKey, dynamoDBMapperConfig);
                return Optional.ofNullable(toggles).flatMap(tenantToggles -> Optional.of(new PersistenceDataHolder(new String(toggles.getTogglesData()), 1)));
            }
            case APP_PREFERENCES: {
                validateGreenBoxUserIdentifier(rangeKey);
                AppPreferences appPreferences = dynamoDBMapper.load(AppPreferences.class, hashKey, rangeKey, dynamoDBMapperConfig);
                return Optional.ofNullable(appPreferences).flatMap(appPref -> Optional.of(new PersistenceDataHolder(new String(appPref.getAppPreferencesData()), 1)));
            }
            // These three per-user cases go through private helpers that validate the user
            // identifier and then load and decode the item in the same way.
            case USER_CONTEXT_PREF: {
                return getUserContextPref(hashKey, rangeKey);
            }
            case USER_ENTITLEMENTS: {
                return getUserEntitlements(hashKey, rangeKey);
            }
            case USER_SEARCH_DATA: {
                return getUserSearchData(hashKey, rangeKey);
            }
            case APP_RATING: {
                validateGreenBoxUserIdentifier(rangeKey);
                AppRating appRating = dynamoDBMapper.load(AppRating.class, hashKey, rangeKey, dynamoDBMapperConfig);
                return Optional.ofNullable(appRating)
                        .flatMap(rating -> Optional.of(new PersistenceDataHolder(new String(rating.getAppRatingData()), 1)));
            }
            // Here rangeKey is the app id and must not be null, unlike delete, where a null app id
            // means every app of the tenant.
            case APP_RATING_STATISTICS: {
                Preconditions.checkArgument(Objects.nonNull(rangeKey), "App Id can't be null");
                AppRatingStatistics appRatingStatistics = dynamoDBMapper.load(AppRatingStatistics.class, hashKey, rangeKey, dynamoDBMapperConfig);
                return Optional.ofNullable(appRatingStatistics)
                        .flatMap(ratingStatistics -> Optional.of(new PersistenceDataHolder(new String(ratingStatistics.getRatingStatisticsData()), 1)));
            }
            case BRANDING: {
                Branding branding = dynamoDBMapper.load(Branding.class, hashKey, dynamoDBMapperConfig);
                return Optional.ofNullable(branding).flatMap(brandingDetails ->
                        Optional.of(new PersistenceDataHolder(new String(brandingDetails.getBrandingData()), 1)));
            }

            case CATALOG_CONFIGURATIONS: {
                CatalogConfigurations catalogConfigurations = dynamoDBMapper.load(CatalogConfigurations.class, hashKey, dynamoDBMapperConfig);
                return Optional.ofNullable(catalogConfigurations).flatMap(catalogConfigurationsDetails ->
                        Optional.of(new PersistenceDataHolder(new String(catalogConfigurationsDetails.getConfigurationsData()), 1)));
            }

            case FEATURE_CUSTOMIZATIONS: {
                FeatureCustomizations featureCustomizations = dynamoDBMapper.load(FeatureCustomizations.class, hashKey, dynamoDBMapperConfig);
                return Optional.ofNullable(featureCustomizations).flatMap(featureCustomizationsDetails ->
                        Optional.of(new PersistenceDataHolder(new String(featureCustomizationsDetails.getCustomizationsData()), 1)));
            }

            case CATALOG_PROMOTIONS: {
                CatalogPromotions catalogPromotions = dynamoDBMapper.load(CatalogPromotions.class, hashKey, dynamoDBMapperConfig);
                return Optional.ofNullable(catalogPromotions).flatMap(promotionsData ->
                        Optional.of(new PersistenceDataHolder(new String(promotionsData.getPromotionsData()), 1)));

            }
            // Unknown bucket types read as absent rather than failing.
            default:
                return Optional.empty();
        }
    }

    /**
     * Deletes by key using key-only objects whose payload is null, since the mapper addresses an
     * item by its key attributes. Ratings and statistics also accept a null range key, which
     * widens the delete to every item under the hash key.
     */
    @Override
    public void delete(final BucketType bucketType, final String hashKey, final String rangeKey) {
        validateBucketInput(bucketType);
        validateTenantId(hashKey);
        PersistenceEngine.validateNotReadOnlyMode(readOnlyMode);
        switch (bucketType) {
            case TENANTS: {
                dynamoDBMapper.delete(new Tenants(hashKey, null), dynamoDBMapperConfig);
                break;
            }
            case TOGGLES: {
                dynamoDBMapper.delete(new Toggles(hashKey, null), dynamoDBMapperConfig);
                break;
            }
            case APP_PREFERENCES: {
                validateGreenBoxUserIdentifier(rangeKey);
                dynamoDBMapper.delete(new AppPreferences(hashKey, rangeKey, null), dynamoDBMapperConfig);
                break;
            }
            case USER_CONTEXT_PREF: {
                validateGreenBoxUserIdentifier(rangeKey);
                dynamoDBMapper.delete(new UserContextPref(hashKey, rangeKey, null), dynamoDBMapperConfig);
                break;
            }
            case USER_ENTITLEMENTS: {
                validateGreenBoxUserIdentifier(rangeKey);
                dynamoDBMapper.delete(new UserEntitlements(hashKey, rangeKey, null), dynamoDBMapperConfig);
                break;
            }
            case USER_SEARCH_DATA: {
                validateGreenBoxUserIdentifier(rangeKey);
                dynamoDBMapper.delete(new UserSearchData(hashKey, rangeKey, null), dynamoDBMapperConfig);
                break;
            }
            // No identifier check here, because a null user id is meaningful: it deletes every
            // rating under the combined tenant and app key.
            case APP_RATING: {
                this.deleteAppRatings(hashKey, rangeKey);
                break;
            }
            case APP_RATING_STATISTICS: {
                this.deleteAppRatingStatistics(hashKey, rangeKey);
                break;
            }
            case BRANDING: {
                // These buckets build the key through the no-arg constructor and a setter rather
                // than the two-argument constructor; the result is the same key-only item.
                Branding branding = new Branding();
                branding.setTenantId(hashKey);
                dynamoDBMapper.delete(branding, dynamoDBMapperConfig);
                break;
            }
            case CATALOG_CONFIGURATIONS: {
                CatalogConfigurations catalogConfigurations = new CatalogConfigurations();
                catalogConfigurations.setTenantId(hashKey);
                dynamoDBMapper.delete(catalogConfigurations, dynamoDBMapperConfig);
                break;
            }
            case FEATURE_CUSTOMIZATIONS: {
                FeatureCustomizations featureCustomizations = new FeatureCustomizations();
                featureCustomizations.setTenantId(hashKey);
                dynamoDBMapper.delete(featureCustomizations, dynamoDBMapperConfig);
                break;
            }
            case CATALOG_PROMOTIONS: {
                CatalogPromotions catalogPromotions = new CatalogPromotions(hashKey, null);
                dynamoDBMapper.delete(catalogPromotions, dynamoDBMapperConfig);
                break;
            }
            default: {
                LOGGER.warn("Unknown bucket type " + bucketType);
                break;
            }
        }
    }

    /**
     * With a null app id, queries every statistics item for the tenant and batch-deletes them;
     * otherwise deletes the single tenant and app item. For example, delete(APP_RATING_STATISTICS,
     * t, null) removes the statistics of every app under tenant t.
     */
    private void deleteAppRatingStatistics(String tenantId, String appId) {
        if (Objects.isNull(appId)) {
            deleteByHashKey(this::getAppRatingStatisticsByTenantId, tenantId);
        } else {
            AppRatingStatistics appRatingStatistics = new AppRatingStatistics.Builder().tenantId(tenantId).appId(appId).build();
            dynamoDBMapper.delete(appRatingStatistics, dynamoDBMapperConfig);
        }
    }

    /**
     * Fetches the items through the given lookup, then deletes them in one batchWrite call with an
     * empty save list; the mapper splits the deletes into requests itself and returns the batches
     * that still failed. Any failed batch is logged and raises DeleteObjectsException, although
     * batches written before it may already be deleted.
     */
    private <T> void deleteByHashKey(Function<String, List<T>> getObjectsToDeleteFunction, String hashKey) {
        List<T> toBeDeletedObjects = getObjectsToDeleteFunction.apply(hashKey);

        // Guards a lookup that returns null; an empty list still goes on to batchWrite, which then
        // has nothing to write.
        if (Objects.isNull(toBeDeletedObjects)) {
            return;
        }

        List<DynamoDBMapper.FailedBatch> failedBatchList = dynamoDBMapper.batchWrite(Collections.emptyList(), toBeDeletedObjects, dynamoDBMapperConfig);
        if (!CollectionUtils.isEmpty(failedBatchList)) {
            // The guard skips walking the failed batches when error logging is off; the exception
            // below is thrown either way.
            if (LOGGER.isErrorEnabled()) {
                processFailedBatchesToLogErrors(failedBatchList);
            }

            // The exception carries no batch details; those appear only in the log above.
            throw new DeleteObjectsException(null);
        }
    }

    /**
     * Logs one error per table in each failed batch, with that table's unprocessed write requests
     * and the batch's exception as the cause; a batch without an unprocessed-items map logs
     * nothing.
     */
    private void processFailedBatchesToLogErrors(List<DynamoDBMapper.FailedBatch> failedBatchList) {
        failedBatchList.forEach(
                failedBatch -> {
                    Map<String, List<WriteRequest>> unprocessedItemsByTableName = failedBatch.getUnprocessedItems();
                    Optional.ofNullable(unprocessedItemsByTableName)
                            .ifPresent(unprocessedItems -> unprocessedItems.forEach(
                                    (tableName, writeRequests) -> LOGGER.error(MessageFormat
                                            .format("Failed to delete {0} objects with delete requests {1}", tableName, writeRequests), failedBatch.getException())));
                }
        );
    }

    /**
     * Same shape as deleteAppRatingStatistics: a null user id deletes every rating under the
     * combined tenant and app key through a query and a batch delete, otherwise a single item is
     * deleted.
     */
    private void deleteAppRatings(String tenantId, String userId) {
        if (Objects.isNull(userId)) {
            deleteByHashKey(this::getAppRatingDataByTenantIdAppId, tenantId);
        } else {
            AppRating appRating = new AppRating.Builder().tenantIdAppId(tenantId).userId(userId).build();
            dynamoDBMapper.delete(appRating, dynamoDBMapperConfig);
        }
    }

    /**
     * Always reports this engine as a cloud engine.
     */
    @Override
    public boolean isCloudEngine() {
        return true;
    }

    @Override
    public void validateBucketInput(BucketType bucketType) {
        Preconditions.checkArgument(bucketType != null, "BucketType can't be null");
    }

    /**
     * Maps the probe result to an actuator Health without details; anything other than UP is not
     * reported as up.
     */
    @Bean
    public Health health() {
        if (this.checkHealth().equals(HealthStatus.DOWN)) {
            return Health.down().build();
        }
        return Health.up().build();
    }

    /**
     * Starts as DOWN and flips to UP only if both calls return without throwing: describeTable
     * confirms the prefixed toggles table exists and is reachable, and the load proves an item
     * read works. A missing systemToggleTenant item makes load return null, which still counts as
     * UP; any exception is logged by its message and leaves DOWN.
     */
    private HealthStatus checkHealth() {
        HealthStatus response = HealthStatus.DOWN;
        try {
            // Builds the table name by hand from the prefix and the class's DynamoDBTable
            // annotation, mirroring what the mapper's TableNameOverride does for mapped calls.
            amazonDynamoDB.describeTable(DYNAMODB_TABLE_PREFIX + Toggles.class.getAnnotation(DynamoDBTable.class).tableName());
            dynamoDBMapper.load(Toggles.class, "systemToggleTenant", dynamoDBMapperConfig);
            response = HealthStatus.UP;
        } catch (final Exception e) {
            LOGGER.error("DynamoDb is down - {}", e.getMessage());
        }
        return response;
    }

    /**
     * Shared pattern for the three per-user readers: validate the user id, load by tenant and user
     * key, and wrap the decoded payload, leaving the Optional empty when no item exists.
     */
    private Optional<PersistenceDataHolder> getUserContextPref(String tenantId, String greenBoxUserId) {
        validateGreenBoxUserIdentifier(greenBoxUserId);
        Optional<PersistenceDataHolder> response = Optional.empty();
        UserContextPref userContextPref = dynamoDBMapper.load(UserContextPref.class, tenantId, greenBoxUserId, dynamoDBMapperConfig);
        if (userContextPref != null) {
            response = Optional.of(new PersistenceDataHolder(new String(userContextPref.getUserContextPrefData()), 1));
        }
        return response;
    }

    private Optional<PersistenceDataHolder> getUserSearchData(String tenantId, String greenBoxUserId) {
        validateGreenBoxUserIdentifier(greenBoxUserId);
        Optional<PersistenceDataHolder> response = Optional.empty();
        UserSearchData userSearchData = dynamoDBMapper.load(UserSearchData.class, tenantId, greenBoxUserId, dynamoDBMapperConfig);
        if (userSearchData != null) {
            response = Optional.of(new PersistenceDataHolder(new String(userSearchData.getUserSearchData()), 1));
        }
        return response;
    }

    private Optional<PersistenceDataHolder> getUserEntitlements(String tenantId, String greenBoxUserId) {
        validateGreenBoxUserIdentifier(greenBoxUserId);
        Optional<PersistenceDataHolder> response = Optional.empty();
        UserEntitlements userEntitlements = dynamoDBMapper.load(UserEntitlements.class, tenantId, greenBoxUserId, dynamoDBMapperConfig);
        if (userEntitlements != null) {
            response = Optional.of(new PersistenceDataHolder(new String(userEntitlements.getUserEntitlementData()), 1));
        }
        return response;
    }

    /**
     * Only USER_ENTITLEMENTS supports a whole-table walk; any other type is logged and rejected
     * with PersistenceEngineImplementationNotFoundException.
     */
    @Override
    public void forEach(BucketType bucketType, final Consumer<? super BaseDto> consumer) {
        if (!BucketType.USER_ENTITLEMENTS.equals(bucketType)) {
            LOGGER.info("DynamoDb does not support implementation for bucket type: {}", bucketType.name());
            throw new PersistenceEngineImplementationNotFoundException(bucketType);
        }

        // The scan sits in a supplier, so no request is made until it is called; it covers the
        // entire table, read page by page under the ITERATION_ONLY config, and is handed with the
        // entity-to-DTO converter and the consumer to the shared forEach.
        Supplier<Iterable<UserEntitlements>> userEntitlementsSupplier = () -> dynamoDBMapper
                .scan(UserEntitlements.class, new DynamoDBScanExpression(), dynamoDBMapperConfig);
        forEach(userEntitlementsSupplier, this::convertToUserEntitlementsDto, consumer);
    }

    /**
     * Walks every item under one hash key: for APP_RATING the key is the combined tenant and app
     * key, giving one item per user; for APP_RATING_STATISTICS it is the tenant id, giving one
     * item per app. Other bucket types throw PersistenceEngineImplementationNotFoundException.
     */
    @Override
    public void forEach(BucketType bucketType, String hashKey, Consumer<? super BaseDto> consumer) {
        switch (bucketType) {
            case APP_RATING: {
                // Only non-null is checked; the layout of the combined key is not validated here.
                Preconditions.checkArgument(Objects.nonNull(hashKey), "Delimited tenant id and app id can't be null");
                Supplier<Iterable<AppRating>> appRatingSupplier = getAppRatingSupplier(hashKey);
                forEach(appRatingSupplier, this::convertToAppRatingDto, consumer);
                break;
            }
            case APP_RATING_STATISTICS: {
                validateTenantId(hashKey);
                Supplier<Iterable<AppRatingStatistics>> appRatingStatisticsSupplier = getAppRatingStatisticsSupplier(hashKey);
                forEach(appRatingStatisticsSupplier, this::convertToAppRatingStatisticsDto, consumer);
                break;
            }
            default: {
                throw new PersistenceEngineImplementationNotFoundException(bucketType);
            }
        }
    }

    /**
     * Wraps the query in a supplier so it runs only when called; the same query method also feeds
     * the bulk branch of deleteAppRatings.
     */
    private Supplier<Iterable<AppRating>> getAppRatingSupplier(String tenantIdAppId) {
        return () -> getAppRatingDataByTenantIdAppId(tenantIdAppId);
    }

    /**
     * Queries by partition key alone, using a key object with only the hash key set, so every
     * range key, one per user, under that key is returned; the result is a lazily paged list that
     * can be iterated once.
     */
    private List<AppRating> getAppRatingDataByTenantIdAppId(String tenantIdAppId) {
        AppRating appRatingKey = new AppRating.Builder().tenantIdAppId(tenantIdAppId).build();

        DynamoDBQueryExpression<AppRating> queryExpression = new DynamoDBQueryExpression().withHashKeyValues(appRatingKey);

        return dynamoDBMapper.query(AppRating.class, queryExpression, dynamoDBMapperConfig);
    }

    private Supplier<Iterable<AppRatingStatistics>> getAppRatingStatisticsSupplier(String tenantId) {
        return () -> getAppRatingStatisticsByTenantId(tenantId);
    }

    /**
     * The same partition-only query for statistics, returning every app's item under the tenant;
     * it serves both the forEach supplier and the bulk delete.
     */
    private List<AppRatingStatistics> getAppRatingStatisticsByTenantId(String tenantId) {
        AppRatingStatistics appRatingStatisticsKey = new AppRatingStatistics.Builder().tenantId(tenantId).build();

        DynamoDBQueryExpression<AppRatingStatistics> queryExpression = new DynamoDBQueryExpression().withHashKeyValues(appRatingStatisticsKey);

        return dynamoDBMapper.query(AppRatingStatistics.class, queryExpression, dynamoDBMapperConfig);
    }

    /**
     * Copies the key fields and the raw byte payload into the DTO without decoding, unlike get,
     * which returns the payload as a string.
     */
    private AppRatingStatisticsDto convertToAppRatingStatisticsDto(AppRatingStatistics appRatingStatistics) {
        return AppRatingStatisticsDto.builder()
                .tenantId(appRatingStatistics.getTenantId())
                .appId(appRatingStatistics.getAppId())
                .appRatingStatisticsData(appRatingStatistics.getRatingStatisticsData())
                .build();
    }

    /**
     * The entity's greenbox cache id is carried into the DTO field userAndDeviceInfo, alongside
     * the undecoded payload bytes.
     */
    private UserEntitlementsDto convertToUserEntitlementsDto(UserEntitlements userEntitlements) {
        return UserEntitlementsDto.builder()
                .tenantId(userEntitlements.getTenantId())
                .userAndDeviceInfo(userEntitlements.getGreenboxCacheId())
                .userEntitlementData(userEntitlements.getUserEntitlementData())
                .build();
    }

    private AppRatingDto convertToAppRatingDto(AppRating appRating) {
        return AppRatingDto.builder()
                .tenantIdAppId(appRating.getTenantIdAppId())
                .userId(appRating.getUserId())
                .appRatingData(appRating.getAppRatingData())
                .build();
    }

    /**
     * For each class, generates a create request from its mapper annotations through the shared
     * config, so the name gets the prefix, sets the given throughput and creates the table only if
     * it is absent. TableUtils.createTableIfNotExists returns false when the table already exists,
     * so an existing table is left untouched and the branch below logs it; the call does not wait
     * for a new table to become active.
     */
    private void createTables(final List<Class<?>> listOfTables,
                              final long readCapacity, final long writeCapacity) {
        LOGGER.info("Executing createTables ...");
        listOfTables.forEach(clazz -> {
            ProvisionedThroughput provisionedThroughput = new ProvisionedThroughput()
                    .withReadCapacityUnits(readCapacity)
                    .withWriteCapacityUnits(writeCapacity);
            CreateTableRequest createTableRequest = dynamoDBMapper
                    .generateCreateTableRequest(clazz, dynamoDBMapperConfig)
                    .withProvisionedThroughput(provisionedThroughput);
            if (!TableUtils.createTableIfNotExists(amazonDynamoDB, createTableRequest)) {
                LOGGER.error("Unable to create the table for class {}", clazz);
            }
        });
    }

    /**
     * Uses the generated create request only to get the prefixed table name, then reads the live
     * throughput with describe and calls updateTable only when the read or write capacity differs,
     * since DynamoDB rejects an update that leaves throughput unchanged. For example, asking for 5
     * read and 5 write against a table at 5 and 10 sends one update, while 5 and 5 against 5 and 5
     * sends none. A missing table makes describe throw, which ends the loop and skips the
     * remaining classes.
     */
    private void updateTables(final List<Class<?>> listOfTables,
                              final long readCapacity, final long writeCapacity) {
        LOGGER.info("Executing updateTables ...");
        listOfTables.forEach(clazz -> {
            ProvisionedThroughput provisionedThroughput = new ProvisionedThroughput()
                    .withReadCapacityUnits(readCapacity)
                    .withWriteCapacityUnits(writeCapacity);
            CreateTableRequest createTableRequest = dynamoDBMapper
                    .generateCreateTableRequest(clazz, dynamoDBMapperConfig);
            final DynamoDB dynamoDB = new DynamoDB(amazonDynamoDB);
            final Table table = dynamoDB.getTable(createTableRequest.getTableName());
            final ProvisionedThroughputDescription provisionedThroughputDescription = table.describe()
                    .getProvisionedThroughput();
            // Compares boxed Long values with equals, so equal capacities match whatever the
            // instances are.
            if (!provisionedThroughput.getWriteCapacityUnits().equals(provisionedThroughputDescription.getWriteCapacityUnits())
                    || !provisionedThroughput.getReadCapacityUnits().equals(provisionedThroughputDescription.getReadCapacityUnits())) {
                table.updateTable(provisionedThroughput);
            }
        });
    }

}
