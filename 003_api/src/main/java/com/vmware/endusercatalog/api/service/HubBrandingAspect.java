/*
 * Caches hub branding per tenant around HubBrandingService calls. A read first looks in the
 * TENANT_HUB_BRANDING cache bucket, keyed by tenant id. Only on a miss does it run the real
 * service method, and it then stores that result. After add or update returns, the passed branding
 * overwrites the cached entry, and after delete returns, the entry is removed. The after-returning
 * advice runs only when the service call ends without an exception, so a failed write leaves the
 * cache as it was.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.domain.brand.hub.HubBrandingDetails;
import com.vmware.endusercatalog.repositories.DatabaseException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class HubBrandingAspect {

    @SuppressFBWarnings(justification = "generated code")
    private final static Logger LOGGER = LoggerFactory.getLogger(HubBrandingAspect.class);

    /**
     * Cache entry lifetime in seconds, 86400 (24 hours) when the property is unset; updateCache
     * passes it on every put.
     */
    @Value("${euc.branding.cache.maxAge:86400}") //24hrs
    private int cacheMaxAgeInSeconds;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    /**
     * The + after HubBrandingService matches the method on any implementing type, not only on the
     * interface itself.
     */
    @Pointcut("execution(public * com.vmware.endusercatalog.api.service.HubBrandingService+.getBranding(..))")
    public void pointCutForGetBranding() {
    }

    @Pointcut("execution(public * com.vmware.endusercatalog.api.service.HubBrandingService+.addBranding(..))"
            + "|| execution(public * com.vmware.endusercatalog.api.service.HubBrandingService+.updateBranding(..))")
    public void addOrUpdateBrandingPointCut() {
    }

    @Pointcut("execution(public * com.vmware.endusercatalog.api.service.HubBrandingService+.deleteBranding(..))")
    public void deleteBrandingPointCut() {
    }

    /**
     * Binding args(tenantAdapters) also restricts the advice to calls whose only argument is a
     * TenantAdapters.
     */
    @Around("pointCutForGetBranding() && args(tenantAdapters)")
    public HubBrandingDetails getBranding(ProceedingJoinPoint getBrandingJoinPoint, TenantAdapters tenantAdapters) {

        String cacheId = tenantAdapters.getTenantId();

        return cacheEngineClient
                .getData(CacheBucketType.TENANT_HUB_BRANDING, cacheId)
                .map(eucCacheable -> {
                    LOGGER.debug("Retrieved cached hub branding for cacheId {}", cacheId);
                    // Cached bytes are decoded and decompressed before JSON parsing; on a hit the
                    // real service method is never invoked.
                    return JsonUtils.convertFromJsonBytes(eucCacheable.getDecodedAndDecompressedCachedData(), HubBrandingDetails.class);
                })
                .orElseGet(() -> {
                    // Retrieve value from DB and update cache
                    try {
                        // proceed runs the real service method; its result is cached before
                        // returning, so the next read for this tenant is served from the cache.
                        HubBrandingDetails hubBrandingDetails = (HubBrandingDetails) getBrandingJoinPoint.proceed();
                        updateCache(cacheId, hubBrandingDetails);

                        return hubBrandingDetails;
                    } catch (DatabaseException ex) {
                        // DatabaseException is logged and rethrown unchanged so callers see the
                        // original type; any other Throwable is wrapped in
                        // AspectProcessingException, because the lambda cannot throw checked
                        // exceptions.
                        LOGGER.error("Failed to read branding from database with exception : ", ex);
                        throw ex;
                    } catch (Throwable throwable) {
                        throw new AspectProcessingException(throwable);
                    }
                });
    }

    /**
     * The cache is written with the caller's branding object as passed in, not re-read from the
     * service after the write.
     */
    @AfterReturning("addOrUpdateBrandingPointCut() && args(tenantAdapters, hubBrandingDetails)")
    public void addOrUpdateBranding(TenantAdapters tenantAdapters, HubBrandingDetails hubBrandingDetails) {
        updateCache(tenantAdapters.getTenantId(), hubBrandingDetails);
    }

    @AfterReturning("deleteBrandingPointCut() && args(tenantAdapters)")
    public void deleteBranding(TenantAdapters tenantAdapters) {
        // Removes the tenant's entry so the next getBranding misses and reloads from the service.
        cacheEngineClient.lockAndRemoveData(CacheBucketType.TENANT_HUB_BRANDING, tenantAdapters.getTenantId());
    }

    /**
     * Stores the branding for the tenant through the cache client's combined lock-and-put, with
     * cacheMaxAgeInSeconds as its age limit.
     */
    private void updateCache(String cacheId, HubBrandingDetails hubBrandingDetails) {
        cacheEngineClient.lockAndPutData(CacheBucketType.TENANT_HUB_BRANDING,
                cacheId,
                (new EucCacheValue.Builder()
                        .withCacheableData(hubBrandingDetails)
                        .build()),
                cacheMaxAgeInSeconds);
    }
}
