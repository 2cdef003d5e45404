/*
 * Caches each app's like and dislike totals within a tenant, in the APP_RATING_STATISTICS bucket,
 * around any AppRatingStatisticsService. Reads return the cached totals when present, and on a
 * miss run the real lookup and cache its result. After an update returns normally, the cache entry
 * is overwritten with the data just written. Both paths key the entry by tenant id and app id, so
 * all users of a tenant share one entry per app.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.domain.AppRatingStatisticsData;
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
public class AppRatingStatisticsAspect {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(AppRatingStatisticsAspect.class);

    private static final String TENANT_ID_APP_ID_SEPARATOR = ":";

    /**
     * Time-to-live in seconds for statistics cache writes, 7200 by default, set by a property
     * separate from the rating cache.
     */
    @Value("${euc.appRatingStatistics.cache.maxAge:7200}")
    private int cacheMaxAgeInSeconds;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    @Pointcut("execution(public * com.vmware.endusercatalog.api.service.AppRatingStatisticsService+.getAppRatingStatistics(..))")
    public void pointCutForGetAppRatingStatistics() {
        // pointcut body, should be empty!!
    }

    @Pointcut("execution(public * com.vmware.endusercatalog.api.service.AppRatingStatisticsService+.updateAppRatingStatistics(..))")
    public void updateAppRatingStatisticsPointCut() {
        // pointcut body, should be empty!!
    }

    /**
     * The args clause binds the two arguments by name, so only calls with a TenantAdapters and a
     * String match.
     */
    @Around("pointCutForGetAppRatingStatistics() && args(tenantAdapters, decodedGreenBoxAppId)")
    public AppRatingStatisticsData getAppRatingStatistics(ProceedingJoinPoint proceedingJoinPoint,
            TenantAdapters tenantAdapters, String decodedGreenBoxAppId) {
        final String tenantId = tenantAdapters.getTenantId();

        final String cacheId = createCacheId(tenantId, decodedGreenBoxAppId);

        //@formatter:off
        return cacheEngineClient
            .getData(CacheBucketType.APP_RATING_STATISTICS, cacheId)
            .map(eucCacheable -> {
                LOGGER.debug("Retrieved cached app rating statistics for cacheId {}", cacheId);
                // On a hit, the cached data is decoded and decompressed, then read as JSON into an
                // AppRatingStatisticsData.
                return JsonUtils.convertFromJsonBytes(
                        eucCacheable.getDecodedAndDecompressedCachedData(), AppRatingStatisticsData.class);
            })
            .orElseGet(() -> {
                try{
                    AppRatingStatisticsData appRatingStatisticsData =
                            (AppRatingStatisticsData) proceedingJoinPoint.proceed();
                    updateCache(cacheId, appRatingStatisticsData);
                    return appRatingStatisticsData;
                } catch (DatabaseException ex){
                    LOGGER.error("Failed to read app rating statistics for tenantId : {}, with exception ",
                            tenantId,
                            ex);
                    throw ex;
                } catch (Throwable throwable) {
                    throw new AspectProcessingException(throwable);
                }
            });
        //@formatter:on
    }

    /**
     * Runs only after the wrapped update returns normally, so a failed write leaves the cached
     * totals as they were; the cache receives the same object that was passed to the update.
     */
    @AfterReturning("updateAppRatingStatisticsPointCut() && args(tenantAdapters, decodedGreenBoxAppId, appRatingStatisticsData)")
    public void updateAppRatingStatistics(TenantAdapters tenantAdapters, String decodedGreenBoxAppId,
            AppRatingStatisticsData appRatingStatisticsData) {
        String cacheId = createCacheId(tenantAdapters.getTenantId(), decodedGreenBoxAppId);
        updateCache(cacheId, appRatingStatisticsData);
    }

    private String createCacheId(String tenantId, String decodedGreenBoxAppId) {
        // Example: tenant "t1" and app "42" give "t1:42".
        return String.join(TENANT_ID_APP_ID_SEPARATOR, tenantId, decodedGreenBoxAppId);
    }

    private void updateCache(String cacheId, AppRatingStatisticsData appRatingStatisticsData) {
        // @formatter:off
        EucCacheValue appRatingStatisticsCacheValue
            = new EucCacheValue.Builder().withCacheableData(appRatingStatisticsData).build();
        cacheEngineClient.lockAndPutData(CacheBucketType.APP_RATING_STATISTICS, cacheId, appRatingStatisticsCacheValue,
                cacheMaxAgeInSeconds);
        // @formatter:on
    }
}
