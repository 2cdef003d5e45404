package com.vmware.endusercatalog.db;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.ServiceMaintenanceException;
import com.vmware.endusercatalog.db.domain.BaseDto;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Interface for data storing engine.
 * It could be applied as a multitenant deployment, so a tenant context required for most operations.
 */
public interface PersistenceEngine {

    /**
     * Applies consumers for all entries in a specified bucket in a single-tenant deployment
     *
     * @param bucketType
     * @param consumer
     */
    default void forEach(BucketType bucketType, Consumer<? super BaseDto> consumer) {
        // Engines that do not override this fail with HTTP 500 instead of silently iterating
        // nothing.
        throw new PersistenceEngineImplementationNotFoundException(bucketType);
    }

    /**
     * Applies consumers for all entries in a specified bucket in a multi-tenant deployment
     *
     * @param bucketType
     * @param tenantId
     * @param consumer
     */
    default void forEach(BucketType bucketType, String tenantId, Consumer<? super BaseDto> consumer) {
        // Same default for the tenant-scoped form; only the bucket, not the tenant id, reaches the
        // exception.
        throw new PersistenceEngineImplementationNotFoundException(bucketType);
    }

    /**
     * Applies consumers for filtered entries in a single-tenant deployment
     *
     * @param resultsSupplier
     * @param mapper
     * @param consumer
     * @param <T>             value type
     */
    default <T> void forEach(Supplier<Iterable<T>> resultsSupplier,
                             Function<T, ? extends BaseDto> mapper,
                             Consumer<? super BaseDto> consumer) {
        // Null arguments throw IllegalArgumentException before the supplier is ever called.
        Preconditions.checkArgument(resultsSupplier != null, "Results supplier can't be null");
        Preconditions.checkArgument(mapper != null, "Mapper can't be null");
        Preconditions.checkArgument(consumer != null, "Consumer can't be null");
        // A null iterable from the supplier counts as no results, so the consumer is never called.
        Optional<Iterable<T>> iterableOptional = Optional.ofNullable(resultsSupplier.get());
        // Optional.of throws NullPointerException on a null element; a mapper returning null skips
        // the consumer for that element only.
        iterableOptional.ifPresent(iterable -> iterable.forEach(t -> Optional.of(t)
                .map(mapper)
                .ifPresent(consumer)));
    }

    /**
     * Adds a new entry in the specified bucket in a multi-tenant deployment
     *
     * @param bucketType
     * @param tenantId
     * @param key
     * @param value
     */
    void add(BucketType bucketType, String tenantId, String key, PersistenceDataHolder value);

    /**
     * Updates data stored by key in the specified bucket in a multi-tenant deployment
     *
     * @param bucketType
     * @param tenantId
     * @param key
     * @param value
     */
    void update(BucketType bucketType, String tenantId, String key, PersistenceDataHolder value);

    /**
     * Tries to obtain the entry stored by key in the specified bucket in a multi-tenant deployment.
     * The {@link Optional#empty()} should be returned in case if the entry is not found
     *
     * @param bucketType
     * @param tenantId
     * @param key
     * @return dto upon successful search or {@link Optional#empty()} if nothing found
     */
    Optional<PersistenceDataHolder> get(BucketType bucketType, String tenantId, String key);

    /**
     * Deletes all data stored by key in the specified bucket in a multi-tenant deployment
     *
     * @param bucketType
     * @param tenantId
     * @param key
     */
    void delete(BucketType bucketType, String tenantId, String key);

    /**
     * Detects whether the current engine is cloud-based (DynamoDB for example) or not
     */
    default boolean isCloudEngine() {
        // Engines count as non-cloud unless they override this to return true.
        return false;
    }

    /**
     * These checks throw IllegalArgumentException on null only; empty strings pass.
     */
    default void validateBucketInput(BucketType bucketType) {
        Preconditions.checkArgument(bucketType != null, "BucketType can't be null");
    }

    default void validateTenantId(String tenantId) {
        Preconditions.checkArgument(tenantId != null, "Tenant Id can't be null");
    }

    default void validateGreenBoxUserIdentifier(String userIdentifier) {
        Preconditions.checkArgument(userIdentifier != null, "Greenbox user identifier can't be null");
    }

    default void validatePersistenceDataHolder(PersistenceDataHolder persistenceDataHolder) {
        Preconditions.checkArgument(persistenceDataHolder != null, "Object Value can't be null");
    }

    /**
     * Static, so each engine passes its own read-only flag; call it before a write so maintenance
     * mode blocks the write.
     */
    static void validateNotReadOnlyMode(boolean readOnlyMode) {
        if (readOnlyMode) {
            throw new ServiceMaintenanceException();
        }
    }
}
