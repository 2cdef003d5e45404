/*
 * Keeps a per-tenant cache of feature toggles in step with the persistence engines. It intercepts
 * get, update and delete on both the SQL and DynamoDB engines and acts only when the bucket type
 * is TOGGLES; for any other bucket the engine call runs unchanged. Reads are served from the
 * TENANT_TOGGLES_OVERRIDE cache bucket when an entry exists, and otherwise are loaded from the
 * engine and cached. Successful updates store the new toggles, and successful deletes remove the
 * entry.
 */
package com.vmware.endusercatalog.api.service;

import com.google.common.collect.Sets;
import com.vmware.endusercatalog.api.web.common.ToggleUtils;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class TenantTogglesCacheAspect {
    @SuppressFBWarnings(justification = "generated code")
    private final static Logger LOGGER = LoggerFactory.getLogger(TenantTogglesCacheAspect.class);

    @Autowired
    private CacheEngineClient cacheEngineClient;

    /**
     * Matches update on exactly these two concrete engine classes; no interface or subtype pattern
     * is used.
     */
    @Pointcut("execution(* com.vmware.endusercatalog.db.sql.SqlPersistenceEngine.update(..)) ||"
            + "execution(* com.vmware.endusercatalog.db.dynamodb.DynamoDbPersistenceEngine.update(..))")
    public void persistenceEngineUpdateMethods() {
    }

    @Pointcut("execution(* com.vmware.endusercatalog.db.sql.SqlPersistenceEngine.delete(..)) || "
            + "execution(* com.vmware.endusercatalog.db.dynamodb.DynamoDbPersistenceEngine.delete(..))")
    public void persistenceEngineDeleteMethods() {
    }

    @Pointcut("execution(* com.vmware.endusercatalog.db.dynamodb.DynamoDbPersistenceEngine.get(..)) || "
            + "execution(* com.vmware.endusercatalog.db.sql.SqlPersistenceEngine.get(..))")
    public void persistenceEngineGetMethods() {
    }

    /**
     * The args binding requires update to take exactly four arguments in this order; for the
     * toggles bucket the holder's data is toggles JSON, parsed into a FeatureInfo set before
     * caching.
     */
    @AfterReturning("persistenceEngineUpdateMethods() && args(bucketType,tenantId,greenBoxUserId,dataHolder)")
    public void updateTogglesInCache(BucketType bucketType, String tenantId, String greenBoxUserId,
                                     PersistenceDataHolder dataHolder) throws Throwable {
        if (BucketType.TOGGLES == bucketType) {
            Set<FeatureInfo> featureInfoSet = ToggleUtils.convertTogglesJsonToFeatureInfoSet(dataHolder.getData());

            storeTenantTogglesInCache(tenantId, featureInfoSet);

            LOGGER.debug("Tenant toggles for tenantId {} updated in cache", tenantId);
        }
    }

    /**
     * The trailing .. lets delete take further arguments after the bucket type and tenant id.
     */
    @AfterReturning(pointcut = "persistenceEngineDeleteMethods() && args(bucketType,tenantId,..)")
    public void removeTogglesFromCache(BucketType bucketType, String tenantId) throws Throwable {
        if (BucketType.TOGGLES == bucketType) {
            removeTenantTogglesInCache(tenantId);

            LOGGER.debug("Tenant toggles for tenantId {} removed from cache", tenantId);
        }
    }

    /**
     * For non-toggle buckets the engine result is passed through; for toggles a cache hit skips
     * the engine entirely.
     */
    @Around("persistenceEngineGetMethods() && args(bucketType,tenantId,..)")
    public Optional<PersistenceDataHolder> getTogglesFromCache(ProceedingJoinPoint joinPoint,
                                                               BucketType bucketType,
                                                               String tenantId)
            throws Throwable {
        if (BucketType.TOGGLES == bucketType) {
            Optional<EucCacheable> eucCacheableOptional = cacheEngineClient.getData(CacheBucketType.TENANT_TOGGLES_OVERRIDE, tenantId);

            return eucCacheableOptional.map(eucCacheable -> {
                LOGGER.debug("Retrieved cached tenant toggles for tenantId {}", tenantId);
                // A hit is rebuilt as a PersistenceDataHolder from the cached bytes decoded as
                // UTF-8, with a fixed second argument of 1L.
                return Optional.of(new PersistenceDataHolder(new String(eucCacheableOptional.get()
                        .getDecodedAndDecompressedCachedData(), StandardCharsets.UTF_8), 1L));
            }).orElseGet(() -> {
                try {
                    Optional<?> objectOptional1 = (Optional<?>) Optional.class.cast(joinPoint.proceed());
                    Optional<PersistenceDataHolder> persistenceData = objectOptional1.map(PersistenceDataHolder.class::cast);
                    // When the engine returns empty, an empty set is still cached, so later reads
                    // for this tenant are served from the cache instead of the engine.
                    Set<FeatureInfo> toggles = persistenceData
                            .map(data -> ToggleUtils.convertTogglesJsonToFeatureInfoSet(data.getData()))
                            .orElseGet(Sets::newHashSet);

                    storeTenantTogglesInCache(tenantId, toggles);

                    LOGGER.debug("Tenant toggles for tenantId {} was not found in cache. Hence retrieved from persistence engine and stored in cache",
                            tenantId);

                    // On a miss the engine's own result is returned, not the parsed toggle set.
                    return persistenceData;
                } catch (Throwable throwable) {
                    // proceed declares Throwable, which the lambda cannot throw, so it is wrapped
                    // in the unchecked AspectProcessingException.
                    throw new AspectProcessingException(throwable);
                }
            });
        }
        // The Optional cast followed by a per-element cast keeps the declared
        // Optional<PersistenceDataHolder> return type over the engine's untyped result.
        Optional<?> objectOptional = (Optional<?>) Optional.class.cast(joinPoint.proceed());
        return objectOptional.map(PersistenceDataHolder.class::cast);
    }

    /**
     * Holds the cache lock for the tenant's key while putting; the finally block releases it even
     * if putData throws, so a failed put does not leave the key locked.
     */
    private void storeTenantTogglesInCache(String tenantId, Set<FeatureInfo> toggles) {
        cacheEngineClient.lock(CacheBucketType.TENANT_TOGGLES_OVERRIDE, tenantId);

        try {
            cacheEngineClient.putData(CacheBucketType.TENANT_TOGGLES_OVERRIDE, tenantId,
                    (new EucCacheValue.Builder()
                            .withCacheableData(toggles)
                            .build()));
        } finally {
            cacheEngineClient.unlock(CacheBucketType.TENANT_TOGGLES_OVERRIDE, tenantId);
        }
    }

    private void removeTenantTogglesInCache(String tenantId) {
        // Lock and removal happen in one client call, unlike the separate lock, put and unlock
        // steps used for storing.
        cacheEngineClient.lockAndRemoveData(CacheBucketType.TENANT_TOGGLES_OVERRIDE, tenantId);
    }
}
