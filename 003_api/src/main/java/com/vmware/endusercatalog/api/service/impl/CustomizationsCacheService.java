/*
 * Reads a tenant's customization objects through a cache bucket the caller chooses. On a miss it
 * calls the supplied loader and writes the result back. refreshCache drops the entry first, which
 * forces a load. Every write also clears the tenant's TENANT_HUB_BROWSER entry, so data derived
 * from customizations is rebuilt. Writes and removals use the cache client's lock-and-act calls.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.repositories.DatabaseException;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CustomizationsCacheService {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomizationsCacheService.class);

    /**
     * Max age passed to lockAndPutData for each customization entry, 86400 unless the property is
     * set.
     */
    @Value("${euc.tenantcustomizations.cache.maxAge:86400}")
    private int cacheMaxAge;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    @Autowired
    private TogglesService togglesService;

    /**
     * A hit is turned from JSON bytes into customizationsObjectType. On a miss the loader is
     * called with the tenant id and its result is cached and returned.
     */
    public <T> T getCustomizationsThroughCache(String tenantId, CacheBucketType cacheBucketType, 
                                               Function<String, T> customizationsGetFunction,
                                               Class<T> customizationsObjectType, boolean refreshCache) {
        if (refreshCache) {
            removeCustomizationsFromCache(tenantId, cacheBucketType);
        }
        return cacheEngineClient.getData(cacheBucketType, tenantId)
                .map(eucCacheable -> JsonUtils.convertFromJsonBytes(eucCacheable.getDecodedAndDecompressedCachedData(),
                        customizationsObjectType))
                .orElseGet(() -> {
                   T customizationsObject;
                   try {
                       customizationsObject = customizationsGetFunction.apply(tenantId);
                   } catch (Exception e) {
                       LOGGER.error("Error while trying to fetch data from DB", e);
                      
                       // With END_USER_UI_RESILIENCY enabled for the tenant, a loader failure is
                       // wrapped in DatabaseException; otherwise the original exception propagates
                       // unchanged.
                       if (togglesService.isFeatureEnabled(tenantId, FeatureType.END_USER_UI_RESILIENCY)) {
                            throw new DatabaseException(e);
                       } else {
                           throw e;
                       }

                    }
                    // A failed cache write is only logged, so the caller still gets the freshly
                    // loaded object.
                    try {
                        updateCustomizationsInCache(tenantId, cacheBucketType, customizationsObject);
                    } catch (RuntimeException e) {
                        LOGGER.error("Error while updating cache: {} for tenant: {}", cacheBucketType, tenantId, e);
                    }
                   return customizationsObject;
                });
    }

    /**
     * The hub browser entry is removed only after the put succeeds; if lockAndPutData throws, it
     * stays.
     */
    public void updateCustomizationsInCache(String tenantId, CacheBucketType cacheBucketType, Object customizationsObject) {
        cacheEngineClient.lockAndPutData(cacheBucketType, tenantId,
                new EucCacheValue.Builder().withCacheableData(customizationsObject).build(), cacheMaxAge);
        LOGGER.info("Successfully updated cache object: {} for tenant: {}", cacheBucketType, tenantId);
        // When tenant customization data is modified, tenant hub browser data also needs to be cleared.
        cacheEngineClient.removeData(CacheBucketType.TENANT_HUB_BROWSER, tenantId);
    }

    /**
     * Only the given bucket is cleared; unlike an update, TENANT_HUB_BROWSER is left as it is.
     */
    public void removeCustomizationsFromCache(String tenantId, CacheBucketType cacheBucketType) {
        cacheEngineClient.lockAndRemoveData(cacheBucketType, tenantId);
    }
}
