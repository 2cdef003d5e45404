/*
 * Works as a read-through cache: on a hit the adapter is not called at all, and on a miss its
 * result is stored before being returned. An empty result is not stored, so the next call asks the
 * adapter again.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.util.Optional;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Puts TENANT_CUSTOMIZATIONS in front of the workspace adapter's tenant customizations (the tenant
 * settings), keyed by the lower-cased tenant id: the entries that TenantCustomizationsServiceImpl
 * patches on config change notifications and clears on request. refreshCache skips the cached entry.
 */
@Component
@Aspect
public class TenantCustomizationsCacheAspect {

    /**
     * Default 86400, passed unchanged to putData as the entry's maximum age.
     */
    @Value("${euc.tenantcustomizations.cache.maxAge:86400}")
    private int cacheMaxAge;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    /**
     * Binds the second and third arguments; the first plays no part in the cache key.
     */
    @Around("execution(* com.vmware.endusercatalog.workspace.WorkspaceAdapter.getTenantCustomizations(..)) && args(*, tenantId, refreshCache)")
    @SuppressWarnings("unchecked")
    public Optional<TenantCustomizations> getTenantCustomizationsFromCache(final ProceedingJoinPoint joinPoint, String tenantId,
            boolean refreshCache) throws Throwable { //NOSONAR
        // Lower-casing makes "Acme" and "acme" share one entry.
        String tenantIdLowerCase = tenantId.toLowerCase();
        // With refreshCache the read is skipped, but the fresh result is still written below,
        // replacing the old entry.
        Optional<TenantCustomizations> cached = refreshCache ? Optional.empty()
                : cacheEngineClient.getData(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantIdLowerCase)
                        .map(data -> JsonUtils.convertFromJsonBytes(data.getDecodedAndDecompressedCachedData(), TenantCustomizations.class));
        if (cached.isPresent()) {
            return cached;
        }
        Optional<TenantCustomizations> tenantCustomizations = (Optional<TenantCustomizations>) joinPoint.proceed();
        tenantCustomizations.ifPresent(customizations -> {
            // Lock and put run only for a present result; the unlock in finally releases the lock
            // even when putData throws.
            cacheEngineClient.lock(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantIdLowerCase);
            try {
                cacheEngineClient.putData(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantIdLowerCase,
                        new EucCacheValue.Builder().withCacheableData(customizations).build(), cacheMaxAge);
            } finally {
                cacheEngineClient.unlock(CacheBucketType.TENANT_CUSTOMIZATIONS, tenantIdLowerCase);
            }
        });
        return tenantCustomizations;
    }
}
